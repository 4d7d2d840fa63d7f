/*
 * Exercises SecureFileStore under Robolectric: in-memory round trips of text, bytes and streams,
 * and appended writes to files in the profile data directory. It also checks that data sealed with
 * another key, or with one bit altered, is refused.
 */
package com.cylara.mobiaudit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cylara.mobiaudit.model.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's encryption: texts, bytes, streams and appended records with its keys. */
@RunWith(RobolectricTestRunner.class)
public class SecureFileStoreTest {

    @Test
    public void dataRoundTripsWithTheAppKeys() throws Exception {
        byte[] sealed = SecureFileStore.encryptText("Olá");
        // Reading the sealed bytes as ISO-8859-1 maps each byte to one char, so this finds the
        // plaintext only if it appears unchanged in the output.
        assertFalse(new String(sealed, "ISO-8859-1").contains("Ol"));
        assertEquals("Olá", SecureFileStore.decryptText(sealed));
        assertArrayEquals(new byte[]{0, 1, 2}, SecureFileStore.decryptBytes(SecureFileStore.encryptBytes(new byte[]{0, 1, 2})));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        OutputStream out = SecureFileStore.encryptStream(file);
        out.write("streamed".getBytes("UTF-8"));
        // Closed before the buffer is read, so everything written has passed through to it.
        out.close();
        assertEquals("streamed", IOUtils.toString(SecureFileStore.decryptStream(new ByteArrayInputStream(file.toByteArray())), "UTF-8"));

        String records = ProfileManager.dataDirectory + "records.txt";
        // Three writes to one path read back as one,two, so each call appends to the file instead
        // of replacing it, and an empty text adds nothing.
        SecureFileStore.writeEncryptedText(records, "one,");
        SecureFileStore.writeEncryptedText(records, "");
        SecureFileStore.writeEncryptedText(records, "two");
        assertEquals("one,two", SecureFileStore.readEncryptedText(records));

        String objects = ProfileManager.dataDirectory + "objects.txt";
        // The same appending rule holds for serialized objects, which are read back as one joined
        // text.
        SecureFileStore.writeSerializedObject(objects, "one,");
        SecureFileStore.writeSerializedObject(objects, "two");
        assertEquals("one,two", SecureFileStore.readSerializedText(objects));
    }

    @Test
    public void dataSealedWithAnotherKeyOrChangedDoesNotOpen() throws Exception {
        // A PrefsKeyChain on the application context returns Base64 text, which is decoded below
        // into the raw bytes that decryptText must reject.
        String sealedWithOtherKey = new PrefsKeyChain(com.cylara.mobiaudit.MobiAuditApplication.getAppContext()).encrypt("x".getBytes());
        byte[] sealed = SecureFileStore.encryptText("secret");
        for (byte[] bad : new byte[][]{android.util.Base64.decode(sealedWithOtherKey, android.util.Base64.DEFAULT), changed(sealed)}) {
            try {
                SecureFileStore.decryptText(bad);
                // fail() throws an AssertionError, which is not a RuntimeException, so it escapes
                // the catch and fails the test whenever decryption succeeds.
                fail();
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }

    /**
     * Flips the lowest bit of the last byte on a copy, leaving the original sealed array intact.
     */
    private static byte[] changed(byte[] sealed) {
        byte[] copy = Arrays.copyOf(sealed, sealed.length);
        copy[copy.length - 1] ^= 1;
        return copy;
    }
}
