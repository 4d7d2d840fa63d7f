package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.URLListItem;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The servers the profile editor offers to choose from; with none, the editor uses its fixed server.
 */
public final class UrlListManager {

    private static final UrlListManager INSTANCE = new UrlListManager();

    private final ArrayList<URLListItem> urls = new ArrayList<URLListItem>();

    private UrlListManager() {
    }

    public static UrlListManager getInstance() {
        return INSTANCE;
    }

    public boolean isListEnabled() {
        return !urls.isEmpty();
    }

    public Collection<URLListItem> getUrls() {
        return urls;
    }
}
