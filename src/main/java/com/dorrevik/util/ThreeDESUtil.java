/*
 * Encrypts and decrypts UTF-8 text with Triple-DES in ECB mode, hashing the text key into a
 * 24-byte key. Each call builds a fresh Cipher, so the class keeps no state and calls need no
 * order.
 */
package com.dorrevik.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES with a key made from the given text. The cipher text is URL-safe Base64 without
 * padding, so it can serve as a file name or a request parameter.
 */
public class ThreeDESUtil {
    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
            // PKCS5 pads to whole 8-byte blocks. A 5-byte text gives 8 cipher bytes, which are 11
            // Base64 characters without padding. An 8-byte text gives 16 bytes, because a full pad
            // block is added. Any failure prints the trace and returns null.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), BASE64_FLAGS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when data is not a cipher text of this key.
     */
    public static String decrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
            return new String(cipher.doFinal(Base64.decode(data, BASE64_FLAGS)), "UTF-8");
        } catch (Exception e) {
            // A wrong key, bad Base64, bad padding or null input all end here as null, with no
            // trace printed.
            return null;
        }
    }

    /**
     * 24 key bytes: the md5 of the text, then its first 8 bytes again (two-key Triple-DES).
     */
    private static SecretKeySpec makeKey(String key) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        byte[] keyBytes = new byte[24];
        System.arraycopy(md5, 0, keyBytes, 0, 16);
        System.arraycopy(md5, 0, keyBytes, 16, 8);
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }
}
