// Stand-in for Facebook Conceal's KeyChain (under the name the callers use): a() gives the cipher key,
// b() a new IV. The app's PrefsKeyChain and AppKeyProvider implement it.
package com.facebook.crypto.b;

import com.facebook.crypto.a.b;

public interface a_2 {

    byte[] a() throws b;

    byte[] b() throws b;
}
