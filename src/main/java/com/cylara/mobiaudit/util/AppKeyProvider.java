package com.cylara.mobiaudit.util;

import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Supplies the symmetric cipher key and fresh IVs.
 */
public class AppKeyProvider implements KeyChain {
  
  private static final SecureRandomFix nativeRandom = new SecureRandomFix();

  @Override
  public byte[] getCipherKey() {
    
    byte[] key = new byte[16]; // placeholder for the 16-byte cipher key
    
    return key;
  }

  @Override
  public byte[] getNewIV() throws KeyChainException {
    
    nativeRandom.tryApplyFixes();

    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    return iv;
  }
}
