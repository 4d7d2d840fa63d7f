/*
 * Loader that asks each GoogleApiClient in the set to sign in, then blocks its background thread
 * until every client that accepted reports back through onComplete, or until five seconds pass. A
 * semaphore starting at zero permits counts those reports. onStartLoading clears leftover permits
 * before it forces a new load, and the loaded result is always null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class d extends AsyncTaskLoader<Object> implements SignInConnectionListener {

    private Set<GoogleApiClient> apiClients;
    private Semaphore semaphore;

    public d(Context context, Set<GoogleApiClient> apiClients) {
        super(context);
        this.semaphore = new Semaphore(0);
        this.apiClients = apiClients;
    }

    private final Void signInAndWait() {
        int numSignedIn = 0;
        Iterator<GoogleApiClient> iterator = this.apiClients.iterator();

        while (iterator.hasNext()) {
            GoogleApiClient client = iterator.next();
            if (client.maybeSignIn(this)) {
                ++numSignedIn;
            }
        }

        // wait up to five seconds for every accepted client to report back
        try {
            // tryAcquire returns false on timeout; that result is ignored, so the load finishes
            // either way, and with no accepted clients it returns at once.
            this.semaphore.tryAcquire(numSignedIn, 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            Thread.currentThread().interrupt();
        }

        return null;
    }

    @Override
    public final Object loadInBackground() {
        return this.signInAndWait();
    }

    @Override
    protected final void onStartLoading() {
        // Removes permits released by completions from an earlier load, which would otherwise end
        // this load's wait too early.
        this.semaphore.drainPermits();
        this.forceLoad();
    }

    @Override
    public final void onComplete() {
        this.semaphore.release();
    }
}
