package com.cylara.mobiaudit.sync;

import android.os.AsyncTask;

import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Starts the sync of all active profiles (one at a time), forwards its progress to the main screen
 * and keeps the errors of the last sync per profile id.
 */
public class SyncManager {
    private static SyncManager instance;

    /** A sync is running. */
    public boolean syncing;
    /** Key (profile id + survey id) of the survey the running sync works on; it can't be opened meanwhile. */
    public String syncingSurveyKey;
    /** A version conflict was left undecided by the user. */
    public boolean conflictPending;
    /** Sync requests made while a sync was running; they start one more sync when it ends. */
    public final ArrayList<String> pendingItems = new ArrayList<>();

    /** Key of the survey open on the screen; the sync leaves it alone. */
    private String currentSurveyKey;
    private final HashSet<String> skippedSurveyIds = new HashSet<>();
    private HashMap<String, ArrayList<SyncError>> errors = new HashMap<>();
    private MobiAudit mainActivity;
    private LockScreen lockScreen;
    private StartSurveyCommand startSurveyCommand;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Starts a sync unless one is running. A manual sync marks saved surveys synced without posting
     * them and keeps the server copy on a conflict without asking.
     */
    public void startSync(boolean manualSync) {
        if (syncing) {
            return;
        }
        syncing = true;
        final HashMap<String, ArrayList<SyncError>> errorsByKey = new HashMap<>();
        SyncTask task = new SyncTask(manualSync, skippedSurveyIds, errorsByKey);
        task.setProgressListener(new SyncProgressListener() {
            @Override
            public void onProgress(ProgressUpdate update) {
                if (mainActivity != null) {
                    mainActivity.onSyncProgress(update);
                }
            }
        });
        task.setCallback(new SyncCallback() {
            @Override
            public void onComplete() {
                onSyncComplete(errorsByKey);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for a sync after a survey was saved; while a sync runs the request waits for its end.
     */
    public void startSync(String surveyKey) {
        if (syncing) {
            pendingItems.add(surveyKey);
            return;
        }
        startSync(false);
    }

    private void onSyncComplete(HashMap<String, ArrayList<SyncError>> errorsByKey) {
        syncing = false;
        syncingSurveyKey = null;
        errors = errorsByKey;
        if (lockScreen != null && !errors.isEmpty()) {
            lockScreen.showSyncErrors(errors);
        }
        if (mainActivity != null) {
            mainActivity.onSyncComplete();
        }
        if (!pendingItems.isEmpty()) {
            pendingItems.clear();
            startSync(false);
        }
    }

    /** Errors of the last sync, by profile id. */
    public HashMap<String, ArrayList<SyncError>> getErrors() {
        return errors;
    }

    public String getCurrentSurveyKey() {
        return currentSurveyKey;
    }

    public void setActiveSurveyKey(String surveyKey) {
        this.currentSurveyKey = surveyKey;
    }

    public MobiAudit getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MobiAudit mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setLockScreen(LockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }

    public StartSurveyCommand getStartSurveyCommand() {
        return startSurveyCommand;
    }
}
