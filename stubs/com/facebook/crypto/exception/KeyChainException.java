// Stand-in for Facebook Conceal's KeyChainException: the key chain could not give a key or an IV.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }
}
