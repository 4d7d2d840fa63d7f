package com.cylara.mobiaudit.util;

import com.facebook.crypto.a.b;

import java.security.SecureRandom;

/**
 * Supplies the symmetric cipher key and fresh IVs.
 */
public class AppKeyProvider implements com.facebook.crypto.b.a_2 {
  
  private static final com.facebook.a.a.a.a_2 nativeRandom = new com.facebook.a.a.a.a_2();

  @Override
  public byte[] a() {
    
    byte[] key = new byte[16]; // placeholder for the 16-byte cipher key
    
    return key;
  }

  @Override
  public byte[] b() throws b {
    
    nativeRandom.a();

    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    return iv;
  }
}
