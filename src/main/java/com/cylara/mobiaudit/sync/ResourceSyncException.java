package com.cylara.mobiaudit.sync;

/**
 * Some resource downloads of a sync failed; the failures are attached as suppressed exceptions.
 */
public class ResourceSyncException extends Exception {
    public ResourceSyncException() {
        super();
    }
}
