// Stand-in for Facebook Conceal's Crypto (Conceal runs only on its native library). Authenticated
// encryption with javax.crypto AES-GCM, keyed and given IVs by the key chain; the entity name is
// authenticated data, so a wrong key or entity fails with an IOException.
// Format: [version][cipher id][12-byte IV][ciphertext + 16-byte tag].
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final byte VERSION = 1;
    private static final byte CIPHER_ID = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final KeyChain keyChain;

    /**
     * nativeLibrary is ignored, and javax.crypto does the work instead, whereas Conceal loads its
     * native library through this argument and cannot encrypt without it.
     */
    public Crypto(KeyChain keyChain, SystemNativeCryptoLibrary nativeLibrary) {
        this.keyChain = keyChain;
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, CryptoInitializationException {
        byte[] key = keyChain.getCipherKey();
        if (key == null || key.length != 16) {
            throw new KeyChainException("no 128-bit key in the key chain");
        }
        if (iv == null || iv.length != IV_LENGTH) {
            throw new KeyChainException("no 12-byte IV from the key chain");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(new byte[] {VERSION, CIPHER_ID});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    private Cipher startEncryption(OutputStream out, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        byte[] iv = keyChain.getNewIV();
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        out.write(new byte[] {VERSION, CIPHER_ID});
        out.write(iv);
        return cipher;
    }

    private Cipher startDecryption(InputStream in, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        byte[] header = new byte[2 + IV_LENGTH];
        new DataInputStream(in).readFully(header);
        if (header[0] != VERSION || header[1] != CIPHER_ID) {
            throw new IOException("unknown ciphertext version or cipher");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(header, 2, iv, 0, IV_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, iv, entity);
    }

    /** Encrypts what is written; the tag is written on close. */
    public OutputStream getCipherOutputStream(OutputStream out, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        return new CipherOutputStream(out, startEncryption(out, entity));
    }

    /** Decrypts what is read; a wrong key, entity or a changed byte fails with an IOException. */
    public InputStream getCipherInputStream(InputStream in, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        return new CipherInputStream(in, startDecryption(in, entity));
    }

    public byte[] encrypt(byte[] plain, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Cipher cipher = startEncryption(out, entity);
        try {
            out.write(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        return out.toByteArray();
    }

    public byte[] decrypt(byte[] encrypted, Entity entity) throws IOException, KeyChainException, CryptoInitializationException {
        InputStream in = new java.io.ByteArrayInputStream(encrypted);
        Cipher cipher = startDecryption(in, entity);
        int offset = 2 + IV_LENGTH;
        try {
            return cipher.doFinal(encrypted, offset, encrypted.length - offset);
        } catch (AEADBadTagException e) {
            throw new IOException("wrong key or entity, or the data changed", e);
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
