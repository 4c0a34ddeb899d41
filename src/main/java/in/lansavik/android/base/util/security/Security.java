/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key is derived from
 * the package name and a key name. encrypt puts a fresh random 16-byte IV in front of the cipher
 * text and Base64-encodes both; decrypt splits that same layout apart, so both must use the same
 * key. Null input and crypto failures give null instead of throwing.
 */
package in.lansavik.android.base.util.security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of data the app keeps on the device (HTTP cache, offline files, preferences).
 * The text form is Base64 without line breaks of a random IV followed by the cipher text.
 */
public class Security {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * One generator serves every IV. A new IV on each call makes equal plain texts encrypt to
     * different outputs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A key bound to this app and the given key name, the same on every call.
     */
    public static SecretKey generateKey(Context context, String keyName) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest input is the package name, a colon and the key name, so the same key name
            // in another package gives a different key.
            byte[] hash = digest.digest((context.getPackageName() + ":" + keyName).getBytes(UTF_8));
            // Keeps the first 16 of the 32 SHA-256 bytes, which makes a 128-bit AES key.
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null data or a failure gives null.
     */
    public static String encrypt(String data, SecretKey key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
            // Bytes 0 to 15 hold the IV and the rest the cipher text. For example, 5 bytes of text
            // pad to one 16-byte block, so out is 32 bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("Security", "Cannot encrypt", e);
            return null;
        }
    }

    /**
     * Null, malformed or foreign data gives null.
     */
    public static String decrypt(String data, SecretKey key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            // A value no longer than the IV holds no cipher text. Anything encrypt produced is at
            // least 32 bytes, because padding always adds at least one block.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("Security", "Cannot decrypt", e);
            return null;
        }
    }
}
