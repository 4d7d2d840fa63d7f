// Stand-in for Google Play services' GoogleApiClient (ProGuard name f), as the first commit's library
// piece com.google.android.gms.auth.api.signin.internal.d calls it: a(listener) starts a sign-in and
// tells whether the listener will be called back.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.br;

public interface f {

    boolean a(br listener);
}
