// Stand-in for Google Play services' SignInConnectionListener, as the library piece
// com.google.android.gms.auth.api.signin.internal.d implements it: onComplete() is called when a
// sign-in completes.
package com.google.android.gms.common.api.internal;

public interface SignInConnectionListener {

    void onComplete();
}
