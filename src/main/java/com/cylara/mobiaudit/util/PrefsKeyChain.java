/*
 * Supplies the cipher key and fresh IVs to the com.facebook.crypto Crypto class. The 16-byte key
 * is drawn from SecureRandom once and encrypted by a second Crypto built on AppKeyProvider. It is
 * then stored Base64-encoded in private SharedPreferences, and later runs read it back and decrypt
 * it. getCipherKey keeps the result in memory after its first call.
 */
package com.cylara.mobiaudit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.security.SecureRandom;

public class PrefsKeyChain implements KeyChain {
	private final static SecureRandomFix CRYPTO_HELPER = new SecureRandomFix();
	protected byte[] key;
	protected boolean keyLoaded;
	protected static final String DEFUSCATE = "the thing";
	private final SharedPreferences prefs;
	private final SecureRandom random;

	public PrefsKeyChain(Context context) {
		prefs = context.getSharedPreferences("mobiadudit", Context.MODE_PRIVATE);
		random = new SecureRandom();
	}

	/**
	 * A missing preference creates and stores a new key; an existing one is decrypted, which
	 * yields null if decryption fails.
	 */
	private byte[] getOrCreateKey(String keyName, int keySize) throws KeyChainException {
		String key = prefs.getString(keyName, null);
		if (key == null) {
			return createKey(keyName, keySize);
		}
		else {
			return decrypt(key);
		}

	}

	private byte[] createKey(String keyName, int keySize) throws KeyChainException {
		CRYPTO_HELPER.tryApplyFixes();
		byte[] key = new byte[keySize];
		random.nextBytes(key);
		String stored = encrypt(key);
		// a key that cannot be stored is not used: what it encrypts could not be read after a restart
		if (stored == null) throw new KeyChainException("The new key could not be encrypted.");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyName, stored);
		// commit writes synchronously, so the key is stored before it is returned and used.
		editor.commit();
		return key;
	}

	/**
	 * Returns Base64 ciphertext, or null on null input or any crypto failure; createKey then
	 * stores no key.
	 */
	String encrypt(byte[] plainBytes) {
		String result = null;
		if (plainBytes == null) {
			return result;
		}
		Crypto crypto = new Crypto(
				new AppKeyProvider(), new SystemNativeCryptoLibrary());

		try {
			// encrypt and decrypt must use the same Entity string, or a stored key cannot be read
			// back.
			byte[] cipherBytes = crypto.encrypt(plainBytes, new Entity(
				DEFUSCATE ));

			return Base64.encodeToString(cipherBytes, Base64.DEFAULT);
		}
		catch (KeyChainException e) {
			e.printStackTrace();
		}
		catch (CryptoInitializationException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public synchronized byte[] getCipherKey() throws KeyChainException {
		if (!keyLoaded) {
			key = getOrCreateKey("app_unique_key", 16);
		}
		keyLoaded = true;
		return key;
	}

	/**
	 * Reverses encrypt: null input gives null, and crypto failures are printed and give null.
	 */
	byte[] decrypt(String cipherString) {
		byte[] result = null;
		if (cipherString == null) {
			return result;
		}
		byte[] cipherBytes = Base64.decode(cipherString, Base64.DEFAULT);
		Crypto crypto = new Crypto(
				new AppKeyProvider(), new SystemNativeCryptoLibrary());
		try {
			result = crypto.decrypt(cipherBytes, new Entity(
					DEFUSCATE));
		}
		catch (KeyChainException e) {
			e.printStackTrace();
		}
		catch (CryptoInitializationException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] getNewIV() throws KeyChainException {
		CRYPTO_HELPER.tryApplyFixes();
		byte[] key = new byte[12];
		random.nextBytes(key);
		return key;
	}

}
