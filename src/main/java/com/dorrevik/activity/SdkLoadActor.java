/*
 * Drives SDK start-up from a host activity. init calls SdkLoader.checkApk, then after a delay
 * validates the bundled assets version file, requests the one required runtime permission, asks
 * the server whether a newer plugin exists, and finally starts Dorrevik. Each stage calls the next
 * from its own callback, so the chain runs strictly in order, and it stops for good if the version
 * file check fails. When an update is forced, an InitMsgDialog shows download progress and holds
 * back start-up until the plugin is downloaded, verified and renamed into place. Otherwise the
 * download runs alongside and start-up continues at once; the outcome goes once to
 * ConstantsListener.sInitListener2.
 */
package com.dorrevik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorrevik.Dorrevik;
import com.dorrevik.InitListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.data.PluginUpdateTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.download.DownloadFile;
import com.dorrevik.download.FileDownloader;
import com.dorrevik.download.IDownloadListener;
import com.dorrevik.permission.PermissionUtil;
import com.dorrevik.request.GsonRequest;
import com.dorrevik.request.RequestManager;
import com.dorrevik.util.ConstantsListener;
import com.dorrevik.util.SdkLoader;
import com.dorrevik.util.UriHelper;
import com.dorrevik.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SdkLoadActor {

    public static final int REQ_CODE_PERMISSION = 1024;

    private String APP_ID;
    private String APP_KEY;
    private String MERCHANT_ID;
    private String SERVER_SEQ_NUM;

    private Activity activity;
    /**
     * Created in init and bound to that thread's looper. initDorrevik posts to it, so init must
     * run before any later stage.
     */
    private Handler mHandler;
    /**
     * Set only when an update is forced. It stays null otherwise, which makes setInitMsg do
     * nothing.
     */
    private InitMsgDialog initMsgDialog;

    public SdkLoadActor(Activity activity, String app_id, String app_key, String merchant_id, String server_seq_num) {
        this.activity = activity;
        this.APP_ID = app_id;
        this.APP_KEY = app_key;
        this.MERCHANT_ID = merchant_id;
        this.SERVER_SEQ_NUM = server_seq_num;
    }

    /**
     * new Handler() needs a thread with a Looper, normally the UI thread; checkChannelConfig then
     * runs 200 ms later on that same thread.
     */
    public void init() {
        SdkLoader.checkApk(activity);
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkChannelConfig();
            }
        }, 200);
    }

    private void checkChannelConfig() {
        boolean isCorrect = false;
        String errMsg = "";
        try {
            InputStream in = activity.getAssets().open("dorrevik_sdk_ver");
            Properties properties = new Properties();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            String sdkVerStr = properties.getProperty("sdkversion");
            if (!TextUtils.isEmpty(sdkVerStr)) {
                // The dot is escaped because split takes a regular expression.
                String[] sdkVerArr = sdkVerStr.split("\\.");
                if (sdkVerArr != null && sdkVerArr.length >= 4) {
                    String sdkVersion = sdkVerArr[0] + "." + sdkVerArr[1] + "." +  sdkVerArr[2];
                    String sdkBuild = sdkVerArr[3];
                    boolean versionSame = "1.2.0".equals(sdkVersion);
                    boolean builderIsNumber = TextUtils.isDigitsOnly(sdkBuild);
                    isCorrect = versionSame && builderIsNumber;
                }
            }
            if (!isCorrect) {
                errMsg = "assets/dorrevik_sdk_ver文件配置错误";
            }
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "assets/dorrevik_sdk_ver文件缺失或配置错误";
        }
        // Only a valid file continues the chain. The error dialog's button just closes it, so
        // start-up never proceeds in that case.
        if (isCorrect) {
            requestPermissions();
        } else {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder
                    .setCancelable(false)
                    .setTitle("配置错误")
                    .setMessage(errMsg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }

    /**
     * 申请AndroidManifest中注册的、尚未授予的必要权限
     */
    private void requestPermissions() {
        String[] permissions = getManifestDangerousPermissions(activity);
        List<String> permissionsNotGranted = new ArrayList<>();
        // Every dangerous manifest permission is checked, but only READ_PHONE_STATE is collected.
        // Missing storage or other permissions therefore never trigger a request.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                //只对必须的权限进行申请
                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    permissionsNotGranted.add(permission);
                }
            }
        }
        // Granted or denied, the listener goes on to checkPluginUpdate, so the permission result
        // never stops start-up.
        if (permissionsNotGranted.isEmpty()) {
            checkPluginUpdate();
        } else {
            new PermissionUtil.Builder()
                    .with(activity)
                    .setShowRequest(false)
                    .setShowSetting(false)
                    .setCancelBtnText("取消")
                    .setEnsureBtnText("确定")
                    .setMsgColor(-1)
                    .setSettingMsg("当前应用缺少必要权限。\n请点击\"设置\"-\"权限\"打开所需权限。")
                    .setSettingCancelText("取消")
                    .setSettingEnsureText("确定")
                    .build()
                    .request("游戏需要存储、设备信息等权限才能正常运行",
                            permissionsNotGranted.toArray(new String[]{}),
                            new PermissionUtil.RequestPermissionListener() {
                        @Override
                        public void callback(boolean isAllGranted, boolean isAlwaysDenied) {
                            Log.d("SdkLoadActor", "requestPermissions " + isAllGranted + ", isAlwaysDenied " + isAlwaysDenied);
                            checkPluginUpdate();
                        }
                    });
        }
    }

    /**
     * Keeps the requested permissions whose protection level has the dangerous bits set, and skips
     * any permission the system cannot describe. If none qualify, or the package lookup fails, a
     * fixed storage and phone-state pair is returned instead, so the caller always gets a
     * non-empty array.
     */
    private String[] getManifestDangerousPermissions(Context context) {
        List<String> dangerousPermissions = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    PermissionInfo permissionInfo;
                    try {
                        permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    } catch (Exception e) {
                        permissionInfo = null;
                    }
                    if (permissionInfo != null) {
                        // The bitwise test keeps the permission even when other flag bits are set
                        // alongside the dangerous level.
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS) {
                            dangerousPermissions.add(permission);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (dangerousPermissions.isEmpty()) {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };
        } else {
            return dangerousPermissions.toArray(new String[0]);
        }
    }

    private void checkPluginUpdate() {
        DatabaseUtil.loadSoFile(activity, null);
        UriHelper.init(activity.getApplicationContext());
        // The request is a POST with no body, so everything the server receives is carried in this
        // URL, built from the app id, key and server sequence number.
        String url = UriHelper.getPluginUpdateUrl(activity, APP_ID, APP_KEY, SERVER_SEQ_NUM);
        Response.Listener<PluginUpdateTO> listener = new Response.Listener<PluginUpdateTO>() {
            @Override
            public void onResponse(final PluginUpdateTO updateResponse) {
                // A null parsed response is treated the same as no update.
                if (updateResponse == null) {
                    initDorrevik();
                } else {
                    // An update is taken only when msgCode is 2000, update is 1 and a URL is
                    // present; any other reply starts Dorrevik directly.
                    if (updateResponse.getMsgCode() == 2000 && updateResponse.getUpdate() == 1 && !TextUtils.isEmpty(updateResponse.getUrl())) {
                        //插件和框架不兼容，修改为强制更新
                        if (updateResponse.getForce() != 1) {
                            // The installed plugin sits at DIR_NAME/APK_NAME under the app's data
                            // directory. If it fails the compatibility check, an optional update
                            // is raised to forced, so start-up waits for the download.
                            File sdkDir = new File(activity.getFilesDir().getParentFile(), SdkLoader.DIR_NAME);
                            String plugFile = new File(sdkDir, SdkLoader.APK_NAME).getAbsolutePath();
                            SdkLoader.Compat compat = SdkLoader.checkFrameAndPluginCompatibility(activity, plugFile);
                            if (compat != SdkLoader.Compat.SUCCESS) {
                                Log.e("dorrevik-shell", "当前插件与框架不兼容，修改为强制更新");
                                updateResponse.setForce(1);
                            }
                        }
                        // Forced updates show the dialog at 0 percent before downloading. Optional
                        // ones call initDorrevik right after the download starts, without waiting
                        // for it.
                        if (updateResponse.getForce() == 1) {
                            initMsgDialog = InitMsgDialog.show(activity, activity.getString(
                                    getResourceId("dcn_update_plugin_progress", "string"), 0.0f));
                        }
                        downloadPlugin(updateResponse);
                        if (updateResponse.getForce() != 1) {
                            initDorrevik();
                        }
                    } else {
                        initDorrevik();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or parse failures never block start-up; they fall through to
                // initDorrevik like a reply with no update.
                Log.d("dorrevik-shell", "getPluginUpdate error", volleyError);
                initDorrevik();
            }
        };
        GsonRequest<PluginUpdateTO> request = new GsonRequest<>(
                Request.Method.POST, url, listener,
                errorListener,
                null, //无需请求内容
                PluginUpdateTO.class);
        RequestManager.startRequest(activity, request);
    }

    /**
     * The retry link calls this again with the same response. The https-to-http rewrite is
     * harmless on repeat, because replaceFirst finds no https prefix the second time.
     */
    private void downloadPlugin(final PluginUpdateTO response) {
        //API 19以下改用http下载
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            response.setUrl(response.getUrl().replaceFirst("https://", "http://"));
        }
        final File dir = new File(activity.getFilesDir().getParentFile(), SdkLoader.DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The download is first saved under the MD5 of its URL, so an unverified file never
        // overwrites APK_NAME. It is renamed only after every check passes.
        File file = new File(dir, Util.md5(response.getUrl()));
        final String savePath = file.getAbsolutePath();
        DownloadFile downFile = new DownloadFile();
        downFile.downloadUrl = response.getUrl();
        downFile.fileSize = response.getFileSize();
        downFile.savePath = savePath;
        FileDownloader.getInstance().startDownload(downFile, new IDownloadListener() {
            @Override
            public void onProgressUpdate(long currentSize, long totalSize) {
                // Example: 512 of 1024 bytes gives 50.0, which is formatted into the progress
                // string resource. Optional downloads show no progress.
                if (response.getForce() == 1) {
                    setInitMsg(activity.getString(
                            getResourceId("dcn_update_plugin_progress", "string"),
                            currentSize * 100f / totalSize));
                }
            }

            @Override
            public void onDonwloadSuccess(String filePath) {
                File downFile = new File(filePath);
                String md5 = Util.getFileMD5(downFile);
                Log.d("shell", "downFile md5=" + md5);
                if (!md5.equalsIgnoreCase(response.getMd5())) {
                    setDownloadFailedMsg("dcn_update_plugin_md5_failed");
                    downFile.delete();
                    return;
                } else {
                    String apkSignMd5 = Util.getApkSignature(activity, downFile);
                    if (!apkSignMd5.equalsIgnoreCase(response.getSignMd5())) {
                        setDownloadFailedMsg("dcn_update_plugin_sign_failed");
                        downFile.delete();
                        return;
                    }
                }
                SdkLoader.Compat compat = SdkLoader.checkFrameAndPluginCompatibility(activity, filePath);
                // An incompatible download is dropped without a retry link. For forced updates,
                // start-up still continues past it.
                if (compat != SdkLoader.Compat.SUCCESS) {
                    Log.e("dorrevik-shell", "下载的插件和当前Sdk不兼容!, " + compat.desc);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "下载的插件和当前Sdk不兼容!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    downFile.delete();
                    if (response.getForce() == 1) {
                        setInitMsg(activity.getString(getResourceId("dcn_update_plugin_finish", "string")));
                        initDorrevik();
                    }
                    return;
                }
                File outFile = new File(dir, SdkLoader.APK_NAME);
                // A failed rename only writes a log entry; start-up proceeds regardless.
                if (!downFile.renameTo(outFile)) {
                    Log.e("dorrevik-shell", "rename plugin apk failed!!!");
                }
                if (response.getForce() == 1) {
                    setInitMsg(activity.getString(getResourceId("dcn_update_plugin_finish", "string")));
                    initDorrevik();
                }
            }

            @Override
            public void onDownloadError(int errorCode) {
                // For forced updates the dialog stays open with a retry link, and initDorrevik is
                // not called until a retry succeeds.
                if (response.getForce() == 1) {
                    setDownloadFailedMsg("dcn_update_plugin_failed");
                }
            }

            // The last two characters of the message become a colored, clickable retry link; for
            // example, a 10-character message gets spans from 8 to 10. Clicking resets the
            // progress text to 0 and reruns downloadPlugin 500 ms later with the same response.
            private void setDownloadFailedMsg(String str) {
                if (response.getForce() != 1) {
                    return;
                }
                //重试按钮
                String restr = activity.getString(getResourceId(str, "string"));
                int start = restr.length() - 2;
                int end = restr.length();
                SpannableStringBuilder spannableString = new SpannableStringBuilder(restr);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        setInitMsg(activity.getString(
                                getResourceId("dcn_update_plugin_progress", "string"), 0f));
                        widget.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadPlugin(response);
                            }
                        }, 500);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xffff7800),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setInitMsg(spannableString);
            }
        });
    }

    /**
     * Hops to the UI thread so download callbacks on any thread can update the dialog. It does
     * nothing when no dialog was shown.
     */
    private void setInitMsg(final CharSequence text) {
        if (initMsgDialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initMsgDialog.setText(text);
                }
            });
        }
    }

    /**
     * Runs 100 ms later on mHandler and dismisses any dialog before calling Dorrevik.getInstance.
     * Both callbacks forward to sInitListener2 and then null it, so the host listener is notified
     * at most once.
     */
    private void initDorrevik() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initMsgDialog != null) {
                    initMsgDialog.dismiss();
                }
                Dorrevik.getInstance(activity, MERCHANT_ID, APP_ID, SERVER_SEQ_NUM,
                        APP_KEY, new InitListener() {
                    @Override
                    public void onFailed(final String errMsg) {
                        // Posting moves the failure handling onto mHandler's thread before the
                        // dialog text and host listener are touched.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setInitMsg("初始化失败，" + errMsg);
                                if (ConstantsListener.sInitListener2 != null) {
                                    ConstantsListener.sInitListener2.onFailed(errMsg);
                                    ConstantsListener.sInitListener2 = null;
                                } else {
                                    Log.e("dorrevik", "sInitListener2 == null !");
                                }
                            }
                        });
                    }

                    @Override
                    public void onInitComplete() {
                        if (ConstantsListener.sInitListener2 != null) {
                            ConstantsListener.sInitListener2.onInitComplete();
                            ConstantsListener.sInitListener2 = null;
                        } else {
                            Log.e("dorrevik", "sInitListener2 == null !");
                        }

                    }
                });
            }
        }, 100);
    }

    /**
     * Looks up resources by name in the host package rather than through generated ids; an unknown
     * name yields 0.
     */
    private int getResourceId(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

}
