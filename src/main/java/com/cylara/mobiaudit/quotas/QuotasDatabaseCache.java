/*
 * Keeps one QuotaDatabase per inbox id inside a lazily created process-wide singleton. It opens
 * each database on first request using the application context and the inbox's key resources, then
 * returns that same instance on later calls.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.HashMap;

public class QuotasDatabaseCache {

    private static QuotasDatabaseCache instance;
    HashMap<String, QuotaDatabase> databases;

    private QuotasDatabaseCache() {
        databases = new HashMap<String, QuotaDatabase>();
    }

    public static QuotasDatabaseCache getInstance() {
        if (instance == null) {
            instance = new QuotasDatabaseCache();
        }
        return instance;
    }

    public QuotaDatabase getDatabase(String inboxId) {
        QuotaDatabase db = databases.get(inboxId);
        if (db == null) {
            // The inbox must be known to InboxManager, because its key resources are needed to
            // open the database.
            String keysFile = InboxManager.getInstance().getInbox(inboxId).getDbPassResources();
            db = new QuotaDatabase(MobiAuditApplication.getAppContext(), inboxId, keysFile);
            databases.put(inboxId, db);
        }
        return db;
    }
}
