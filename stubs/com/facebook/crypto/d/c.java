// Stand-in for Facebook Conceal's SystemNativeCryptoLibrary (under the name the callers use). Conceal
// loads its native library through it; the stand-in Crypto (com.facebook.crypto.b_2) uses javax.crypto,
// which needs nothing loaded.
package com.facebook.crypto.d;

public class c {
}
