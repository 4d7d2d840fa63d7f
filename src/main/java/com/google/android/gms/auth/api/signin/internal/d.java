package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.internal.br;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class d extends android.support.v4.b.a_2 implements br {

    private Set<f> p;
    private Semaphore o;

    public d(Context context, Set<f> apiClients) {
        super(context);
        this.o = new Semaphore(0);
        this.p = apiClients;
    }

    private final Void u() {
        int numSignedIn = 0;
        Iterator<f> iterator = this.p.iterator();

        while (iterator.hasNext()) {
            f client = iterator.next();
            if (client.a(this)) {
                ++numSignedIn;
            }
        }

        // wait up to five seconds for every accepted client to report back
        try {
            this.o.tryAcquire(numSignedIn, 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            Thread.currentThread().interrupt();
        }

        return null;
    }

    @Override
    public final Object d() {
        return this.u();
    }

    @Override
    protected final void j() {
        this.o.drainPermits();
        this.l();
    }

    @Override
    public final void t() {
        this.o.release();
    }
}
