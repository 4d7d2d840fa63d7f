package com.cylara.mobiaudit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.a.b;
import com.facebook.crypto.d.c;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Key chain whose key is kept in private SharedPreferences, encrypted under AppKeyProvider before
 * storage.
 */
public class PrefsKeyChain implements com.facebook.crypto.b.a_2 {
	private final static com.facebook.a.a.a.a_2 CRYPTO_HELPER = new com.facebook.a.a.a.a_2();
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
	 * A key that cannot be decrypted comes back null, not regenerated.
	 */
	private byte[] getOrCreateKey(String keyName, int keySize) throws b {
		String key = prefs.getString(keyName, null);
		if (key == null) {
			return createKey(keyName, keySize);
		}
		else {
			return decrypt(key);
		}

	}

	private byte[] createKey(String keyName, int keySize) throws b {
		CRYPTO_HELPER.a();
		byte[] key = new byte[keySize];
		random.nextBytes(key);
		String stored = encrypt(key);
		// a key that cannot be stored is not used: what it encrypts could not be read after a restart
		if (stored == null) throw new b("The new key could not be encrypted.");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyName, stored);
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
		com.facebook.crypto.b_2 crypto = new com.facebook.crypto.b_2(
				new AppKeyProvider(), new c());

		try {
			byte[] cipherBytes = crypto.a(plainBytes, new com.facebook.crypto.c_2(
				DEFUSCATE ));

			return Base64.encodeToString(cipherBytes, Base64.DEFAULT);
		}
		catch (b e) {
			e.printStackTrace();
		}
		catch (com.facebook.crypto.a.a_2 e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public synchronized byte[] a() throws b {
		if (!keyLoaded) {
			key = getOrCreateKey("app_unique_key", 16);
		}
		keyLoaded = true;
		return key;
	}

	byte[] decrypt(String cipherString) {
		byte[] result = null;
		if (cipherString == null) {
			return result;
		}
		byte[] cipherBytes = Base64.decode(cipherString, Base64.DEFAULT);
		com.facebook.crypto.b_2 crypto = new com.facebook.crypto.b_2(
				new AppKeyProvider(), new c());
		try {
			result = crypto.b(cipherBytes, new com.facebook.crypto.c_2(
					DEFUSCATE));
		}
		catch (b e) {
			e.printStackTrace();
		}
		catch (com.facebook.crypto.a.a_2 e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] b() throws b {
		CRYPTO_HELPER.a();
		byte[] key = new byte[12];
		random.nextBytes(key);
		return key;
	}

}
