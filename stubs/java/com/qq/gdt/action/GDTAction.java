/*
 * Stand-in for Tencent's GDT ad-attribution library (GDTAction): it records and logs what it is
 * given and sends nothing anywhere.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GDTAction {
    private static final String TAG = "GDTAction";
    public static String sActionSetId;
    public static String sSecretKey;
    public static String sChannel;
    public static final List<String> sActions = new ArrayList<>();

    public static void init(Context context, String actionSetId, String secretKey, String channel) {
        sActionSetId = actionSetId;
        sSecretKey = secretKey;
        sChannel = channel;
        Log.i(TAG, "init actionSetId=" + actionSetId + " channel=" + channel);
    }

    public static void logAction(String action) {
        sActions.add(action);
        Log.i(TAG, "logAction " + action);
    }
}
