// Stand-in for Facebook Conceal's CryptoInitializationException (under the name the callers use): the
// cipher could not be set up.
package com.facebook.crypto.a;

public class a_2 extends Exception {

    public a_2(Throwable cause) {
        super(cause);
    }
}
