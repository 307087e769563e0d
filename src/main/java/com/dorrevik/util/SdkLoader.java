/*
 * Loads an IDorrevikSdk implementation from a plugin APK kept in a "dorrevik" folder beside the
 * app's files directory, using RePlugin. getSdk does the work on a new thread under the class
 * lock. checkApk first replaces the on-disk APK with the bundled asset when the asset has a higher
 * version code. checkFrameAndPluginCompatibility then decides whether loading may go ahead, and
 * loadSdk installs the plugin and creates com.dorrevik.SdkImpl through the plugin's class loader.
 * The instance is cached in the static sdk field until destroy clears it, and each outcome reaches
 * the listener with either a message or a Compat description.
 */
package com.dorrevik.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevik.base.IDorrevikSdk;
import com.dorrevik.download.FileUtils;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SdkLoader {
    private static final String TAG = "SdkLoader";
    public static final String DIR_NAME = "dorrevik";
    public static final String APK_NAME = "dorrevik.apk";
    private static final String TMP_APK_NAME = "assets_dorrevik.apk";
    /**
     * volatile so that the unlocked fast-path check in getSdk sees an instance published by the
     * loader thread.
     */
    private static volatile IDorrevikSdk sdk;
    /**
     * Set on the first failed install and never cleared here, so the directory-wipe retry in
     * loadSdk runs at most once per process.
     */
    private static boolean hasRetried;

    /**
     * 插件最低版本号
     */
    private static final int MIN_PLUGIN_VERSION_CODE = 1100;

    /**
     * When sdk is already cached the listener runs on the caller's thread; otherwise it runs on a
     * new background thread, so callers must not assume which thread delivers the result.
     */
    public static void getSdk(final Context context, @NonNull final SdkLoadListener listener) {
        if (sdk != null) {
            listener.onSdkLoaded(sdk, MSG_SUCCESS);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SdkLoader.class) {
                    // Second check under the class lock: two calls can both pass the first check
                    // and start threads, but only the first to take the lock loads, and the other
                    // receives the cached instance.
                    if (sdk != null) {
                        listener.onSdkLoaded(sdk, MSG_SUCCESS);
                        return;
                    }
                    long start = System.currentTimeMillis();
                    // 如果有更新则覆盖老版本
                    checkApk(context);
                    File sdkFile = new File(context.getFilesDir().getParentFile(), DIR_NAME);
                    String apkPath = new File(sdkFile, APK_NAME).getAbsolutePath();
                    Compat ret = checkFrameAndPluginCompatibility(context, apkPath);
                    // A failed check hands the Compat description to the listener and leaves sdk
                    // null, so the next getSdk call repeats the whole check.
                    if (ret != Compat.SUCCESS) {
                        listener.onSdkLoaded(null, ret.desc);
                        return;
                    }
                    sdk = loadSdk(context);
                    Log.d(TAG, "getSdk cost " + (System.currentTimeMillis() - start));
                    // A null from loadSdk is not cached, so a later call tries the load again.
                    listener.onSdkLoaded(sdk, sdk == null
                                              ? MSG_LOAD_FAILED : MSG_SUCCESS);
                }
            }
        }).start();
    }

    /**
     * Reads the plugin's declared minimum frame version through Util.getPluginMinFrameVersion; a
     * missing or non-numeric value gives UNKNOWN without checking the plugin version. Example:
     * "1300" exceeds the fixed frame version 1200 and gives FRAME_TOO_OLD; "1000" with a plugin
     * versionCode of 1050 gives PLUGIN_TOO_OLD because 1050 < 1100.
     */
    public static Compat checkFrameAndPluginCompatibility(Context context, String apkPath) {
        String minVersion = Util.getPluginMinFrameVersion(context, apkPath);
        if (!TextUtils.isEmpty(minVersion) && TextUtils.isDigitsOnly(minVersion)) {
            int frameVersion = 1200;
            // 插件要求的最低框架版本高于当前框架版本时，框架太旧
            if (frameVersion < Integer.parseInt(minVersion)) {
                return Compat.FRAME_TOO_OLD;
            }
            // 插件版本低于最低要求
            if (getApkVersionCode(context, apkPath) < MIN_PLUGIN_VERSION_CODE) {
                return Compat.PLUGIN_TOO_OLD;
            }

            return Compat.SUCCESS;
        }
        return Compat.UNKNOWN;
    }

    /**
     * Only drops the cached reference, so the next getSdk call runs the full check and load again.
     */
    public static void destroy() {
        sdk = null;
    }

    /**
     * 复制assets目录下的sdk或更新sdk
     */
    public static void checkApk(Context context) {
        File file = new File(context.getFilesDir().getParentFile(), DIR_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 检测插件版本（和assets中的sdk相比）
        boolean copy = false;
        // Runs before the installed version is read, because getAssetsApkVersionCode may itself
        // overwrite dorrevik.apk from assets.
        int assetsApkVersion = getAssetsApkVersionCode(context);

        int apkVersion = 0;
        File apkFile = new File(file, APK_NAME);
        if (apkFile.exists()) {
            apkVersion = getApkVersionCode(context, apkFile.getAbsolutePath());
        }
        // A missing or unreadable installed APK counts as version 0, so any readable asset with a
        // positive version code replaces it; equal versions do not copy. Example: installed 1100,
        // asset 1150, so copy is true.
        copy = apkVersion < assetsApkVersion;

        Log.d(TAG, "apkVersion=" + apkVersion + " ,assetsApkVersion=" + assetsApkVersion + ", copy=" + copy);
        if (copy) {
            Util.copyAsset(context, APK_NAME, file);
        }
    }

    @Nullable
    private static IDorrevikSdk loadSdk(Context context) {
        // A running plugin named "downjoyimpl" is uninstalled before this APK is installed.
        if (RePlugin.isPluginRunning("downjoyimpl")) {
            Log.d(TAG, "uninstall " + "downjoyimpl");
            RePlugin.uninstall("downjoyimpl");
        }

        // 将 APK 安装到 RePlugin
        File sdkFile = new File(context.getFilesDir().getParentFile(), DIR_NAME);
        File sdkApk = new File(sdkFile, APK_NAME);
        PluginInfo pluginInfo = RePlugin.install(sdkApk.getAbsolutePath());

        /**
         * 安装失败
         */
        if (pluginInfo == null) {
            Log.e(TAG, "pluginInfo == null !!!");

            // On the first failure in the process, the "p_a", "p_n" and "p_od" private directories
            // are deleted and the install is tried once more; later failures return null at once.
            if (!hasRetried) { //逻辑保护，最多重试一次
                hasRetried = true;

                //清除插件目录后重新安装一次
                File p_a_dir = context.getDir("p_a", Context.MODE_PRIVATE);
                File p_n_dir = context.getDir("p_n", Context.MODE_PRIVATE);
                File p_od_dir = context.getDir("p_od", Context.MODE_PRIVATE);
                FileUtils.deleteFile(p_a_dir);
                FileUtils.deleteFile(p_n_dir);
                FileUtils.deleteFile(p_od_dir);

                pluginInfo = RePlugin.install(sdkApk.getAbsolutePath());
            }

            if (pluginInfo == null) {
                return null;
            }
        }

        Log.d(TAG, "pluginName=" + pluginInfo.getName());
        // The plugin is preloaded before its class loader is fetched.
        RePlugin.preload(pluginInfo); //预加载插件

        ClassLoader classLoader = RePlugin.fetchClassLoader(pluginInfo.getName());
        try {
            // The class named here must implement IDorrevikSdk and have an accessible no-argument
            // constructor; a wrong type makes asSubclass throw ClassCastException, which none of
            // these catch blocks handle.
            Class<?> sdkImpl = classLoader.loadClass("com.dorrevik.SdkImpl");
            Class<? extends IDorrevikSdk> aSdk = sdkImpl.asSubclass(IDorrevikSdk.class);
            return aSdk.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when a caught reflection error was printed; getSdk reports this null as a load
        // failure.
        return null;
    }

    private static String getApkVersion(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(
                apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    /**
     * Reads the version code from the archive without installing it and returns 0 when the file is
     * missing or cannot be parsed, so callers treat it as older than any real version.
     */
    static int getApkVersionCode(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(
                apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return 0;
    }

    /**
     * A copy of the bundled apk is kept under TMP_APK_NAME. If that copy is absent, or its size
     * differs from the asset, both the copy and dorrevik.apk are reset from assets. After a reset,
     * checkApk sees equal versions and does not copy again.
     */
    private static int getAssetsApkVersionCode(Context context) {
        File file = new File(context.getFilesDir().getParentFile(), DIR_NAME);
        File tmpApkFile = new File(file, TMP_APK_NAME);
        // A missing copy under TMP_APK_NAME resets both it and dorrevik.apk from assets.
        if (!tmpApkFile.exists()) { //特殊case：插件目录有文件，但临时文件不存在，此时可能是覆盖安装?
            Util.copyAsset(context, APK_NAME, file, TMP_APK_NAME);
            Util.copyAsset(context, APK_NAME, file, APK_NAME); //插件目录使用原来的插件包
        } else {
            long tmpSize = tmpApkFile.length();
            long assetsSize = 0; //assets文件大小
            InputStream is = null;
            try {
                is = context.getAssets().open(APK_NAME);
                // available() stands in for the asset size; if opening fails, assetsSize stays 0,
                // so any non-empty copy counts as different and forces a reset.
                assetsSize = is.available();
                Log.d(TAG, "assets filesize =" + assetsSize);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (tmpSize != assetsSize) { //覆盖安装？
                Util.copyAsset(context, APK_NAME, file, TMP_APK_NAME);
                Log.e(TAG, "覆盖安装? 重置插件为游戏包自带的版本");
                Util.copyAsset(context, APK_NAME, file, APK_NAME); //覆盖安装需要重置游戏包接入的版本
            }
        }

        int assetsApkVersion = 0;
        // If the copy is still missing after the copy attempts, the asset version is reported as 0
        // and checkApk will not copy.
        if (tmpApkFile.exists()) { // 清除数据后，导致APK文件不存在
            assetsApkVersion = getApkVersionCode(context, tmpApkFile.getAbsolutePath());
        }

        return assetsApkVersion;
    }

    /**
     * Result of the compatibility check; getSdk hands desc to the listener when the result is not
     * SUCCESS.
     */
    public enum Compat {
        SUCCESS(0, "框架和插件版本兼容"),
        FRAME_TOO_OLD(-1, "框架版本太低"),
        PLUGIN_TOO_OLD(1, "插件版本太低"),
        UNKNOWN(2, "未知错误,获取插件信息失败");

        private final int value;

        public final String desc;

        Compat(final int newValue, final String msg) {
            value = newValue;
            desc = msg;
        }
    }

    public interface SdkLoadListener {
        void onSdkLoaded(IDorrevikSdk sdk, String msg);
    }

    private static final String MSG_LOAD_FAILED = "请重启游戏";
    private static final String MSG_SUCCESS = "success";

    /**
     * 是否每次都强制拷贝assets文件夹最新的插件到/data/data/下
     */
    private static final boolean DEBUG_ALWAYS_COPY = false;
}
