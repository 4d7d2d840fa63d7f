package com.cylara.mobiaudit.sync;

/**
 * Told on the UI thread when a sync has ended.
 */
public interface SyncCallback {
    void onComplete();
}
