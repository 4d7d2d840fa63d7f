// Stand-in for Google Play services' GoogleApiClient, as the library piece
// com.google.android.gms.auth.api.signin.internal.d calls it: maybeSignIn(listener) starts a sign-in and
// tells whether the listener will be called back.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.SignInConnectionListener;

public abstract class GoogleApiClient {

    public abstract boolean maybeSignIn(SignInConnectionListener listener);
}
