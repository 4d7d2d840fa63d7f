// Stand-in for Google Play services' sign-in connection listener (ProGuard name br), as the first
// commit's library piece com.google.android.gms.auth.api.signin.internal.d implements it: t() is called
// when a sign-in completes.
package com.google.android.gms.common.api.internal;

public interface br {

    void t();
}
