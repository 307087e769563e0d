/*
 * Symmetric 3DES encryption of text bodies with one fixed key through ThreeDESUtil, plus an
 * optional native library loader. encryptBody and decryptBody use the same key, so text encrypted
 * by one comes back unchanged from the other.
 */
package com.dorrevik.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevik.util.ThreeDESUtil;

/**
 * The SDK's body encryption, for the update protocol and the device-id file.
 */
public class DatabaseUtil {
    private static final String TAG = "DatabaseUtil";
    private static final String BODY_KEY = "dorrevik_shell_body_1200";

    /**
     * Loads a native library from soPath when one is given. The body encryption below is Java and
     * does not depend on it.
     */
    public static boolean loadSoFile(Context context, String soPath) {
        if (TextUtils.isEmpty(soPath)) {
            return false;
        }
        try {
            System.load(soPath);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "loadSoFile " + soPath + " failed", e);
            return false;
        }
    }

    public static String encryptBody(String body) {
        if (body == null) {
            return null;
        }
        return ThreeDESUtil.encrypt(body, BODY_KEY);
    }

    /**
     * Null for text that is not a cipher text of encryptBody.
     */
    public static String decryptBody(String body) {
        // Null or empty input returns null without calling the cipher. Surrounding whitespace is
        // trimmed first, so a trailing newline after the cipher text does not break decoding.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        return ThreeDESUtil.decrypt(body.trim(), BODY_KEY);
    }
}
