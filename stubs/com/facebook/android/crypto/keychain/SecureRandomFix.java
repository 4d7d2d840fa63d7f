// Stand-in for Facebook Conceal's SecureRandomFix. tryApplyFixes() applies the fixes for the PRNG of old
// Android releases; java.security.SecureRandom on this JVM needs none.
package com.facebook.android.crypto.keychain;

public class SecureRandomFix {

    public void tryApplyFixes() {
    }
}
