/*
 * Downloads a profile's resources on a pool of PARALLEL_DOWNLOADS threads: syncResources wraps
 * each one in a ResourceTask and blocks until all have run, and each task records its success or
 * error and reports to the shared completion callback. The volatile failed flag is set by the
 * first failed download; tasks that start after that record a CancelledException instead of
 * downloading, while tasks already running finish.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.util.HttpFetcher;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads new resource files several at a time. After the first failure the downloads that have
 * not started yet are cancelled.
 */
public class ResourceSyncer {
    private static final int PARALLEL_DOWNLOADS = 3;

    private SyncTask.ResourceProgress completionCallback;
    private volatile boolean failed;

    public void setCompletionCallback(SyncTask.ResourceProgress completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * Downloads the resources and returns one task per resource, in the given order, once all ended.
     */
    public ArrayList<ResourceTask> syncResources(Profile profile, ArrayList<Resource> resources) throws InterruptedException {
        ArrayList<ResourceTask> tasks = new ArrayList<>();
        for (Resource resource : resources) {
            tasks.add(new ResourceTask(this, profile, resource));
        }
        ExecutorService executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        try {
            // invokeAll returns only after every task has ended, and at once for an empty list. An
            // interruption while waiting propagates, and shutdown in finally lets the pool threads
            // end either way.
            executor.invokeAll(tasks);
        } finally {
            executor.shutdown();
        }
        return tasks;
    }

    public static class ResourceTask implements Callable<Void> {
        private final ResourceSyncer syncer;
        private final Profile profile;
        private final Resource resource;
        private boolean succeeded;
        private Exception error;

        ResourceTask(ResourceSyncer syncer, Profile profile, Resource resource) {
            this.syncer = syncer;
            this.profile = profile;
            this.resource = resource;
        }

        @Override
        public Void call() {
            if (syncer.failed) {
                error = new CancelledException();
            } else {
                // The target path is stored on the resource before downloadResource runs.
                resource.setFilename(AuditFileStore.resourceFilePath(profile, resource));
                succeeded = SyncApi.downloadResource(profile, resource, null);
                if (!succeeded) {
                    syncer.failed = true;
                    error = new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
                }
            }
            if (syncer.completionCallback != null) {
                // advance runs once per task, cancelled or not, so 5 resources give 5 advances;
                // locking on the callback keeps pool threads from calling it at the same time.
                synchronized (syncer.completionCallback) {
                    syncer.completionCallback.advance();
                }
            }
            return null;
        }

        public boolean isSucceeded() {
            return succeeded;
        }

        public Resource getResource() {
            return resource;
        }

        public Exception getError() {
            return error;
        }

        public static class CancelledException extends Exception {
        }
    }
}
