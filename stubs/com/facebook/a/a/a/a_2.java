// Stand-in for Facebook Conceal's SecureRandomFix (under the name the callers use). a() applies the fixes
// for the PRNG of old Android releases; java.security.SecureRandom on this JVM needs none.
package com.facebook.a.a.a;

public class a_2 {

    public void a() {
    }
}
