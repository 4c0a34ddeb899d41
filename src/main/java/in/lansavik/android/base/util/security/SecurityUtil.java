/*
 * Encrypts a string with AES under a fixed key held in the class, with no IV. The result is the
 * Base64 text of the cipher bytes without line breaks, so the same input always gives the same
 * output.
 */
package in.lansavik.android.base.util.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values the login protocol sends encrypted (the password and the clock): AES with the
 * key shared with the server, as Base64 without line breaks.
 */
public class SecurityUtil {
    /**
     * The string encodes to 16 UTF-8 bytes, which makes a 128-bit AES key.
     */
    private static final byte[] SHARED_KEY = "lansavik-login-k".getBytes(Charset.forName("UTF-8"));

    public static String getEncryptedString(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_KEY, "AES"));
            // A null value throws NullPointerException here. Only crypto failures are turned into
            // IllegalStateException.
            return Base64.encodeToString(cipher.doFinal(value.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
