package com.cylara.mobiaudit.sync;

/**
 * Receives the progress of a running sync on the UI thread.
 */
public interface SyncProgressListener {
    void onProgress(ProgressUpdate update);
}
