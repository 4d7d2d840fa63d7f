package com.cylara.mobiaudit.testsupport;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import auditserver.AuditServer;

/** The stand-in audit server with the sample seed of stubs/, a profile on it, and a sync as the app runs it. */
public final class AuditServers {
    private AuditServers() {}

    /** Starts the server on a free port; the code's fixed hosts point at it too. */
    public static AuditServer start() throws Exception {
        AuditServer server = AuditServer.start(0, new File("stubs/auditserver/seed"));
        System.setProperty("mobiaudit.hosts", server.url());
        return server;
    }

    /** Leaves only this profile, with its inbox loaded. */
    public static Profile onlyProfile(String user, String password, String url, boolean maj) {
        InboxManager.resetInstance();
        Profile profile = Ui.onlyProfile(new Profile(user, password, url, maj));
        InboxManager.getInstance().ensureLoaded();
        return profile;
    }

    /** Runs one sync of the active profiles and returns its errors by profile id. */
    public static HashMap<String, ArrayList<SyncError>> sync() throws Exception {
        SyncManager.getInstance().startSync(false);
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        return SyncManager.getInstance().getErrors();
    }
}
