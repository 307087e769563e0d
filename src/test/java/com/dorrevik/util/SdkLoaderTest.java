/*
 * Tests SdkLoader. pluginApk builds a real plugin apk by running aapt on a minimal manifest
 * carrying a versionCode and an optional Util.META_MIN_FRAME_VERSION meta-data.
 * checkFrameAndPluginCompatibility is checked on such apks. getSdk must load the bundled plugin,
 * return the same instance until destroy(), and then load a new one. Placing an incompatible apk
 * where the loader looks must make Dorrevik's init fail with that Compat's desc.
 */
package com.dorrevik.util;

import static com.dorrevik.TestHttp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dorrevik.Dorrevik;
import com.dorrevik.InitListener;
import com.dorrevik.SdkImpl;
import com.dorrevik.base.IDorrevikSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Compatibility rules and plugin load. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoaderTest {

    /** A plugin apk built by aapt with the given versionCode and minimum frame version. */
    static File pluginApk(int versionCode, String minFrame) throws Exception {
        File dir = Files.createTempDirectory("plugin").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // A null minFrame leaves the meta-data out entirely, which gives the UNKNOWN case.
        String meta = minFrame == null ? ""
                : "<meta-data android:name=\"" + Util.META_MIN_FRAME_VERSION + "\" android:value=\"" + minFrame + "\"/>";
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.dorrevik.plugin\" android:versionCode=\"" + versionCode + "\">"
                + "<application>" + meta + "</application></manifest>").getBytes("UTF-8"));
        File apk = new File(dir, "plugin.apk");
        // Needs aapt on the PATH and framework-res.apk at this fixed path. start() throws if aapt
        // can't be run, and a nonzero exit fails the assert below. inheritIO shows aapt's output
        // in the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private static SdkLoader.Compat compat(int versionCode, String minFrame) throws Exception {
        return SdkLoader.checkFrameAndPluginCompatibility(RuntimeEnvironment.getApplication(),
                pluginApk(versionCode, minFrame).getPath());
    }

    @Test
    public void compatibilityRules() throws Exception {
        // A plugin needing frame 1200 passes while one needing 1201 gives FRAME_TOO_OLD, so the
        // frame counts as version 1200. Plugin versionCode 1100 passes while 1099 gives
        // PLUGIN_TOO_OLD, so plugins below 1100 are refused.
        assertEquals(SdkLoader.Compat.SUCCESS, compat(1100, "1200"));
        assertEquals(SdkLoader.Compat.FRAME_TOO_OLD, compat(1100, "1201"));
        assertEquals(SdkLoader.Compat.PLUGIN_TOO_OLD, compat(1099, "1100"));
        // Both a missing min-frame entry and an apk file that doesn't exist give UNKNOWN.
        assertEquals(SdkLoader.Compat.UNKNOWN, compat(1100, null));
        assertEquals(SdkLoader.Compat.UNKNOWN, SdkLoader.checkFrameAndPluginCompatibility(
                RuntimeEnvironment.getApplication(), "/nonexistent/plugin.apk"));
    }

    private static IDorrevikSdk load(Context context) throws Exception {
        IDorrevikSdk[] loaded = new IDorrevikSdk[1];
        String[] msg = new String[1];
        SdkLoader.getSdk(context, (sdk, message) -> {
            loaded[0] = sdk;
            msg[0] = message;
        });
        // The callback may run on another thread. The test waits for its message and requires
        // "success" before returning the sdk.
        assertTrue(until(() -> msg[0] != null, 10000));
        assertEquals("success", msg[0]);
        return loaded[0];
    }

    @Test
    public void getSdkLoadsBundledPluginAndCachesItUntilDestroy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Drops any sdk cached by an earlier test so that this load really happens.
        SdkLoader.destroy();
        IDorrevikSdk sdk = load(context);

        assertTrue(sdk instanceof SdkImpl);
        // The loaded plugin is expected at dorrevik/dorrevik.apk under the app's data folder,
        // which is the parent of its files folder.
        assertTrue(new File(context.getFilesDir().getParentFile(), "dorrevik/dorrevik.apk").exists());
        assertSame(sdk, load(context));
        SdkLoader.destroy();
        // After destroy() a new instance must be loaded rather than the cached one.
        assertNotSame(sdk, load(context));
    }

    @Test
    public void incompatiblePluginFailsInitWithItsReason() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getFilesDir().getParentFile(), SdkLoader.DIR_NAME);
        Util.copyAsset(activity, SdkLoader.APK_NAME, dir, "assets_dorrevik.apk");
        // Files.copy is given no REPLACE_EXISTING, so it throws if APK_NAME already exists in dir.
        // The plugin needs frame 1300, above the frame's 1200.
        Files.copy(pluginApk(1200, "1300").toPath(), new File(dir, SdkLoader.APK_NAME).toPath());
        SdkLoader.destroy();
        String[] failed = new String[1];
        // The listener stores "completed" or the error message, so the test can tell success from
        // failure.
        Dorrevik.getInstance(activity, "2001", "10001", "1", "key", new InitListener() {
            @Override
            public void onInitComplete() {
                failed[0] = "completed";
            }

            @Override
            public void onFailed(String errMsg) {
                failed[0] = errMsg;
            }
        });

        assertTrue(until(() -> failed[0] != null, 10000));
        // The init failure message must be the desc of the FRAME_TOO_OLD result.
        assertEquals(SdkLoader.Compat.FRAME_TOO_OLD.desc, failed[0]);
    }
}
