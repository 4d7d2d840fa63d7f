// Stand-in for Facebook Conceal's SystemNativeCryptoLibrary. Conceal loads its native library through
// it; the stand-in Crypto uses javax.crypto, which needs nothing loaded.
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {
}
