// Stand-in for Facebook Conceal's KeyChainException (under the name the callers use): the key chain
// could not give a key or an IV.
package com.facebook.crypto.a;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
