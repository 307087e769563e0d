/*
 * Builds the signed plugin-update request URL from a base address read from resources. The address
 * is kept in a static field that stays null until init runs, so init must come before
 * getPluginUpdateUrl.
 */
package com.dorrevik.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 请求地址
 */
public class UriHelper {
    public static final String PATH_PLUGIN_UPDATE = "/shell/plugin/update";
    private static String sServerUrl;

    /**
     * Reads the update server's base address from the string resource dcn_update_server, which a
     * game can override.
     */
    public static void init(Context context) {
        sServerUrl = context.getString(context.getResources()
                .getIdentifier("dcn_update_server", "string", context.getPackageName()));
    }

    /**
     * The sign is the md5 of the query values followed by the app key; the key itself is not sent.
     */
    public static String getPluginUpdateUrl(Context context, String appId, String appKey,
            String serverSeqNum) {
        File apk = new File(new File(context.getFilesDir().getParentFile(), SdkLoader.DIR_NAME),
                SdkLoader.APK_NAME);
        // The installed plugin apk's version code, or 0 when no plugin apk exists yet.
        String pluginVersion = String.valueOf(apk.exists()
                ? SdkLoader.getApkVersionCode(context, apk.getAbsolutePath()) : 0);
        String frameVersion = "1200";
        String deviceId = DeviceUUIDUtil.getDeviceUUID(context);
        // The values are joined without separators, in the order they are sent. For example, app
        // id 10001 and sequence 1 give "100011", then the frame version, plugin version, device id
        // and key follow. A check of the sign must join them in this same order.
        String sign = Util.md5(appId + serverSeqNum + frameVersion + pluginVersion + deviceId + appKey);
        return Uri.parse(sServerUrl + PATH_PLUGIN_UPDATE).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("server_seq_num", serverSeqNum)
                .appendQueryParameter("frame_version", frameVersion)
                .appendQueryParameter("plugin_version", pluginVersion)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("sign", sign)
                .build().toString();
    }
}
