/*
 * Runs the example game's start-up end to end under Robolectric: permission answer, signed update
 * request, plugin download and install, and config-error dialogs. Each test starts its own server
 * on PORT, either the UpdateServer stub or a raw HttpServer with a hand-built answer. It then
 * launches ExampleActivity and waits until start-up writes ExampleActivity.sResult. Results are
 * checked through that field, the server's recorded query and answer, the logs, and the files left
 * in the plugin folder beneath the app's files directory.
 */
package com.dorrevik.activity;

import static com.dorrevik.TestHttp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.TestHttp;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.example.ExampleActivity;
import com.dorrevik.example.ExampleGameRun;
import com.dorrevik.stub.UpdateServer;
import com.dorrevik.util.UriHelper;
import com.dorrevik.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start-up as the example game runs it: permission, update check, plugin download and install. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoadActorTest {
    /**
     * Every server in this class binds this port, the one the example game's update address
     * reaches.
     */
    private final int PORT = ExampleGameRun.serverPort();
    /**
     * The apk the servers offer as an update; a finished download must match its md5.
     */
    private final File offered = ExampleGameRun.updateApk();
    private UpdateServer server;
    private HttpServer rawServer;

    @Before
    public void reset() {
        // sResult is static, so a value left by the previous test would end startGame's wait at
        // once.
        ExampleActivity.sResult = null;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (rawServer != null) {
            rawServer.stop(0);
        }
    }

    private ExampleActivity startGame(boolean grant) throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(until(() -> {
            // The permission prompt is answered on every poll, since it may appear only after some
            // looper turns.
            ExampleGameRun.answerPermissions(activity, grant);
            return ExampleActivity.sResult != null;
        }, 20000));
        return activity;
    }

    private static File pluginDir(Activity activity) {
        // Tests inspect the plugin folder by this name directly.
        return new File(activity.getFilesDir().getParentFile(), "dorrevik");
    }

    @Test
    public void startsWithBundledPluginWhenServerHasNoUpdate() throws Exception {
        // 1100 equals the bundled plugin's version, which the request sends as plugin_version, so
        // the server answers with update 0.
        server = new UpdateServer(PORT, offered, 1100, ExampleActivity.APP_KEY, false).start();
        ExampleActivity activity = startGame(true);

        assertEquals("init complete", ExampleActivity.sResult);
        assertTrue(server.lastAnswer.contains("\"update\":0"));
        File plugin = new File(pluginDir(activity), "dorrevik.apk");
        // With no update, the installed plugin is an exact copy of the bundled one.
        assertEquals(Util.getFileMD5(new File(pluginDir(activity), "assets_dorrevik.apk")), Util.getFileMD5(plugin));
        assertNotNull(Dorrevik.getInstance());
    }

    @Test
    public void deniedPermissionStillStarts() throws Exception {
        server = new UpdateServer(PORT, offered, 1100, ExampleActivity.APP_KEY, false).start();
        startGame(false);

        assertEquals("init complete", ExampleActivity.sResult);
        // The first SdkLoadActor log line records the refused permission; start-up carries on
        // regardless.
        assertTrue(ShadowLog.getLogsForTag("SdkLoadActor").get(0).msg.contains("requestPermissions false, isAlwaysDenied true"));
    }

    @Test
    public void updateRequestIsSignedAndItsAnswerDecides() throws Exception {
        // Offers 1101 but checks signs with another key, so the sign the game made with APP_KEY
        // fails.
        server = new UpdateServer(PORT, offered, 1101, "another-key", false).start();
        ExampleActivity activity = startGame(true);

        assertTrue(server.lastQuery.contains("app_id=10001"));
        assertTrue(server.lastQuery.contains("plugin_version=1100"));
        // The app key is used only in the sign and never appears in the query.
        assertFalse(server.lastQuery.contains(ExampleActivity.APP_KEY));
        // a sign that does not match the server's key gets no update: init goes on, nothing downloads
        assertTrue(server.lastAnswer.contains("\"msgCode\":" + UpdateServer.MSG_BAD_SIGN));
        assertEquals("init complete", ExampleActivity.sResult);
        // The pause gives an unwanted download time to show up. The folder must still hold just
        // the two apk files.
        Thread.sleep(300);
        assertEquals(2, pluginDir(activity).list().length);
    }

    @Test
    public void newerPluginDownloadsInBackground() throws Exception {
        // 1101 is newer than the installed 1100. Without force, the update is fetched after init.
        server = new UpdateServer(PORT, offered, 1101, ExampleActivity.APP_KEY, false).start();
        ExampleActivity activity = startGame(true);

        assertEquals("init complete", ExampleActivity.sResult);
        String offeredMd5 = Util.getFileMD5(offered);
        // Init completes first, so the test polls until the plugin file has become the offered
        // apk.
        assertTrue(until(() -> offeredMd5.equals(Util.getFileMD5(new File(pluginDir(activity), "dorrevik.apk"))), 10000));
    }

    @Test
    public void forcedUpdateInstallsNewPluginBeforeInit() throws Exception {
        // With force set, init waits for the download, so the plugin already matches when sResult
        // appears.
        server = new UpdateServer(PORT, offered, 1101, ExampleActivity.APP_KEY, true).start();
        ExampleActivity activity = startGame(true);

        assertEquals("init complete", ExampleActivity.sResult);
        assertEquals(Util.getFileMD5(offered), Util.getFileMD5(new File(pluginDir(activity), "dorrevik.apk")));
        assertEquals(Arrays.asList("assets_dorrevik.apk", "dorrevik.apk"), Arrays.asList(pluginDir(activity).list()));
    }

    @Test
    public void forcedUpdateWithWrongMd5ShowsRetry() throws Exception {
        byte[] apk = Files.readAllBytes(offered.toPath());
        rawServer = TestHttp.serve(PORT, exchange -> {
            if (exchange.getRequestURI().getPath().equals(UriHelper.PATH_PLUGIN_UPDATE)) {
                // The answer claims a forced update with a wrong md5 and a download URL on this
                // same server. Every other path serves the apk.
                String answer = "{\"msgCode\":2000,\"update\":1,\"force\":1,\"fileSize\":" + apk.length
                        + ",\"md5\":\"00000000000000000000000000000000\",\"url\":\"http://127.0.0.1:" + PORT + "/p.apk\"}";
                byte[] body = DatabaseUtil.encryptBody(answer).getBytes("UTF-8");
                TestHttp.respond(exchange, 200, body, body.length);
            } else {
                TestHttp.respond(exchange, 200, apk, apk.length);
            }
        });
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        String failed = activity.getString(activity.getResources()
                .getIdentifier("dcn_update_plugin_md5_failed", "string", activity.getPackageName()));
        TextView[] text = new TextView[1];
        assertTrue(until(() -> {
            ExampleGameRun.answerPermissions(activity, true);
            // The message dialog is found by its class-name tag, and its first child is the text
            // view.
            android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag(InitMsgDialog.class.getName());
            text[0] = dialog == null || dialog.getView() == null ? null
                    : (TextView) ((ViewGroup) dialog.getView()).getChildAt(0);
            // Polls until the md5-failure text is shown, answering the permission prompt along the
            // way.
            return text[0] != null && failed.equals(text[0].getText().toString());
        }, 20000));

        Spanned shown = (Spanned) text[0].getText();
        ClickableSpan[] retry = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(1, retry.length);
        // The single clickable span covers the text's last two characters.
        assertEquals(failed.length() - 2, shown.getSpanStart(retry[0]));
        // The mismatched download is not installed: the folder keeps only the bundled copy and the
        // old plugin, and init never completes.
        assertEquals(Arrays.asList("assets_dorrevik.apk", "dorrevik.apk"), Arrays.asList(pluginDir(activity).list()));
        assertNull(ExampleActivity.sResult);
    }

    @Test
    public void badOrMissingSdkVersionShowsConfigErrorAndStartsNothing() throws Exception {
        // A zip whose only asset is the version file, holding content the loader reports as a
        // config error.
        File zip = new File(System.getProperty("java.io.tmpdir"), "bad_sdk_ver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/dorrevik_sdk_ver"));
            out.write("sdkversion=1.3.0.7\n".getBytes("UTF-8"));
        }
        assertConfigError(zip.getAbsolutePath(), "assets/dorrevik_sdk_ver文件配置错误");
        // With no asset path the asset set is empty, which gives the missing-or-bad message.
        assertConfigError(null, "assets/dorrevik_sdk_ver文件缺失或配置错误");
    }

    private void assertConfigError(String assetPath, String message) throws Exception {
        // Set before the activity is built, since each new activity reads it when it first builds
        // its asset manager.
        AssetsActivity.sAssetPath = assetPath;
        AssetsActivity activity = Robolectric.buildActivity(AssetsActivity.class).setup().get();
        // The actor is driven directly, without going through ExampleActivity.
        new SdkLoadActor(activity, "10001", "key", "2001", "1").init();
        // Runs the looper for the full 500 ms so the dialog gets shown.
        until(() -> false, 500);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("配置错误", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // A config error starts no further activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Dismissed so it does not stay open into the next check.
        dialog.dismiss();
    }

    /** An activity whose assets hold only the given apk's, or nothing. */
    public static class AssetsActivity extends Activity {
        static String sAssetPath;
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            // Built once per activity and then kept, so every caller sees the same assets.
            if (assets == null) {
                assets = new AssetManager();
                if (sAssetPath != null) {
                    assets.addAssetPath(sAssetPath);
                }
            }
            return assets;
        }
    }
}
