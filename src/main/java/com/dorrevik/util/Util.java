/*
 * Small Android helpers used around plugin loading: dp-to-pixel conversion, md5 hex of strings,
 * files and apk signing certificates, manifest meta-data lookup and asset copying. Every digest
 * goes through toHex, so each md5 result is 32 lowercase hex characters. The hashing methods
 * return "" instead of throwing, and streams and the jar are closed in finally blocks.
 */
package com.dorrevik.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Util {
    private static final String TAG = "Util";

    /**
     * 插件apk的AndroidManifest中声明所需最低框架版本的meta-data
     */
    public static final String META_MIN_FRAME_VERSION = "dorrevik_min_frame_version";

    /**
     * Adding 0.5 before the int cast rounds positive values to nearest. For example, 3 dp at
     * density 1.5 is 4.5, plus 0.5 gives 5.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Hex md5 of the string's UTF-8 bytes, or "" when the digest or encoding is unavailable.
     */
    public static String md5(String str) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lowercase hex md5 of the file, or "" when it can't be read.
     */
    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB blocks, so a large apk is hashed without being held in memory.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Md5 hex of the apk's signing certificate, or "" when it is unsigned or unreadable. The
     * certificate is read from the jar signature, as PackageManager does not give it for an
     * archive on every system.
     */
    public static String getApkSignature(Context context, File apk) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apk, true);
            byte[] buffer = new byte[8192];
            Certificate[] certs = null;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories and signature files under META-INF are skipped; only content entries
                // are checked.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // The certificates are known only once the entry has been read to its end.
                InputStream in = jarFile.getInputStream(entry);
                while (in.read(buffer) != -1) {
                }
                in.close();
                Certificate[] entryCerts = entry.getCertificates();
                // A single unsigned content entry makes the whole apk count as unsigned.
                if (entryCerts == null || entryCerts.length == 0) {
                    return "";
                }
                // Keeps the last entry's certificates. The hash below uses the first certificate
                // of that array, in encoded form.
                certs = entryCerts;
            }
            // An archive holding only directories or META-INF entries also yields "".
            if (certs == null) {
                return "";
            }
            return toHex(MessageDigest.getInstance("MD5").digest(certs[0].getEncoded()));
        } catch (Exception e) {
            Log.e(TAG, "getApkSignature failed", e);
            return "";
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The minimum frame version the plugin apk declares, or null when it can't be read.
     */
    public static String getPluginMinFrameVersion(Context context, String apkPath) {
        // Without GET_META_DATA, applicationInfo.metaData is not filled in.
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
        if (packageInfo == null || packageInfo.applicationInfo == null
                || packageInfo.applicationInfo.metaData == null) {
            return null;
        }
        Object value = packageInfo.applicationInfo.metaData.get(META_MIN_FRAME_VERSION);
        // A meta-data value reaches the Bundle as a number or as text, depending on how the
        // manifest writes it. So it is turned into a string: an integer 1200 comes back as "1200".
        return value == null ? null : String.valueOf(value);
    }

    public static void copyAsset(Context context, String assetName, File dir) {
        // Copies the asset under its own name.
        copyAsset(context, assetName, dir, assetName);
    }

    public static void copyAsset(Context context, String assetName, File dir, String destName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Missing folders are created first. An existing destination file is overwritten.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(new File(dir, destName));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "copyAsset " + assetName + " failed", e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // OR-ing with 0x100 forces three hex digits, so a small byte keeps its leading zero.
            // For example, 0x0A becomes "10a" and is cut to "0a". A byte of -1 masks to 0xFF,
            // giving "1ff" and then "ff".
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * Null is ignored, and an IOException from close is printed, not thrown.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
