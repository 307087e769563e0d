/*
 * Drives the example game end to end under Robolectric and prints what happens. run starts the
 * stub UpdateServer on the port taken from dcn_update_server and builds ExampleActivity. It then
 * steps the main looper until ExampleActivity.sResult is set or 30 s pass, answering permission
 * requests through answerPermissions and printing each new InitMsgDialog text that initMsgText
 * reads. After that it prints what the server saw and answered, waits up to 10 s for an offered
 * update to be installed, and feeds a WeChat SendAuth response to WXEntryActivityImpl. The finally
 * block always stops the server and echoes the log lines whose tags are in TAGS.
 */
package com.dorrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.WXEntryActivityImpl;
import com.dorrevik.activity.InitMsgDialog;
import com.dorrevik.stub.UpdateServer;
import com.dorrevik.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the example game under Robolectric as a user would: the stub update server on the address
 * that dcn_update_server names, the launcher started, the permission answered, then WeChat's
 * callback. -Dexample.forced=true makes the server force the update; -Dexample.deny=true denies
 * the permission.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    /**
     * The versionCode the stub server announces for the update apk; it is printed when the
     * installed plugin matches the offered one.
     */
    public static final int UPDATE_VERSION_CODE = 1101;
    /**
     * Only log lines with these tags are echoed after the run; all other tags are dropped.
     */
    private static final List<String> TAGS = Arrays.asList(
            "SdkLoader", "dorrevik-shell", "shell", "SdkLoadActor", "SdkImpl", "GDTAction");

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so an unset property means a normal, not forced, update.
        boolean forced = Boolean.getBoolean("example.forced");
        UpdateServer server = new UpdateServer(serverPort(), updateApk(), UPDATE_VERSION_CODE,
                ExampleActivity.APP_KEY, forced).start();
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // The plugin's path under the app data folder, the parent of filesDir. A length of 0
            // and a versionCode of 0 mean the file is not there.
            File plugin = new File(activity.getFilesDir().getParentFile(), "dorrevik/dorrevik.apk");
            System.out.println("[run] plugin copied from assets: " + plugin.length() + " bytes, versionCode "
                    + versionCode(activity, plugin));
            String shown = null;
            // A 30 second cap, so a listener that never fires ends the loop instead of hanging the
            // run.
            long deadline = System.currentTimeMillis() + 30000;
            while (ExampleActivity.sResult == null && System.currentTimeMillis() < deadline) {
                // one main-thread task at a time, so each text the dialog shows is seen
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    idle();
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                // Checked on every pass because any task can start the request; the grant is the
                // inverse of -Dexample.deny, so an unset property grants.
                if (answerPermissions(activity, !Boolean.getBoolean("example.deny"))) {
                    System.out.println("[run] permission request answered");
                }
                String text = initMsgText(activity);
                // Only a change of text is printed, so a dialog that stays open is logged once.
                if (text != null && !text.equals(shown)) {
                    System.out.println("[run] InitMsgDialog: " + text);
                    shown = text;
                }
            }
            System.out.println("[run] update request (decrypted by the server): " + server.lastQuery);
            System.out.println("[run] server answer: " + server.lastAnswer);
            // Robolectric keeps the first archive info it read for a path, so the installed
            // plugin is told from the offered one by its md5.
            String offeredMd5 = Util.getFileMD5(updateApk());
            // Waits only while the server answered "update":1 and the plugin's md5 still differs
            // from the offered apk's. A null answer, no update or a match ends the wait at once;
            // otherwise the wait gives up after 10 s.
            for (long end = System.currentTimeMillis() + 10000; server.lastAnswer != null
                    && server.lastAnswer.contains("\"update\":1") && !offeredMd5.equals(Util.getFileMD5(plugin))
                    && System.currentTimeMillis() < end; ) {
                idle();
            }
            // The md5 comparison, not the versionCode, decides which label is printed, for the
            // reason given above.
            System.out.println("[run] installed plugin is the " + (offeredMd5.equals(Util.getFileMD5(plugin))
                    ? "offered update (versionCode " + UPDATE_VERSION_CODE + ")" : "bundled one"));
            System.out.println("[run] result: " + ExampleActivity.sResult);

            // A fake WeChat login response. toBundle writes its fields as extras, so the entry
            // activity receives them as if WeChat had called back.
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "example-auth-code";
            resp.state = "example";
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            // Only create is run, not the full lifecycle; isFinishing then shows whether the
            // activity finished itself while handling the response.
            WXEntryActivityImpl wx = Robolectric.buildActivity(WXEntryActivityImpl.class,
                    new Intent(activity, WXEntryActivityImpl.class).putExtras(extras)).create().get();
            System.out.println("[run] WXEntryActivityImpl finished: " + wx.isFinishing());
        } finally {
            // Runs even when the run throws, so the server is stopped and the logs are still shown
            // for diagnosis.
            server.stop();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (TAGS.contains(item.tag)) {
                    System.out.println("[log] " + item.tag + ": " + item.msg);
                }
            }
        }
    }

    /** The port of the update server address that the dcn_update_server setting names. */
    public static int serverPort() {
        // Looks the string up by name through getIdentifier in the app's own package. Uri.getPort
        // gives the explicit port, e.g. 8080 for an address ending in :8080, and -1 when the
        // address has none.
        Context app = RuntimeEnvironment.getApplication();
        return Uri.parse(app.getString(app.getResources()
                .getIdentifier("dcn_update_server", "string", app.getPackageName()))).getPort();
    }

    /**
     * Path of the update apk, taken from the plugin.update.apk system property.
     */
    public static File updateApk() {
        return new File(System.getProperty("plugin.update.apk"));
    }

    /**
     * Advances the main looper's clock by 50 ms and runs everything that falls due, then sleeps 10
     * ms of real time so background threads can make progress.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /**
     * Plays the Android host's permission screen: answers a pending request from the activity
     * with the user's grant or denial. False when no request is pending.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        // Any start that is not a permission request, or no start at all, ends the call with
        // false.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        // Every name gets the same result, e.g. three names with grant false give three
        // PERMISSION_DENIED entries.
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well makes later checkSelfPermission calls see the
        // grant; a denial leaves the permission state as it was.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer as the result for this same intent, which routes it back to whoever
        // asked for the permissions.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return true;
    }

    static String initMsgText(Activity activity) {
        // The dialog is looked up with its class name as tag; the method returns null before the
        // dialog is added or before its view exists.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(InitMsgDialog.class.getName());
        if (dialog == null || dialog.getView() == null) {
            return null;
        }
        // Expects the dialog's root view to be a ViewGroup whose first child is the message
        // TextView.
        return ((TextView) ((ViewGroup) dialog.getView()).getChildAt(0)).getText().toString();
    }

    static int versionCode(Activity activity, File apk) {
        android.content.pm.PackageInfo info = activity.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // 0 when the archive cannot be read, e.g. when the file does not exist yet.
        return info == null ? 0 : info.versionCode;
    }
}
