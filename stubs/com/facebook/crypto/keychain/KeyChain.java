// Stand-in for Facebook Conceal's KeyChain: getCipherKey() gives the cipher key, getNewIV() a new IV.
// The app's PrefsKeyChain and AppKeyProvider implement it.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {

    byte[] getCipherKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;
}
