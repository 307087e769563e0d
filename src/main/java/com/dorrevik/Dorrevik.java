/*
 * Entry point that loads the plugin SDK through SdkLoader and keeps it in a process-wide
 * singleton. getInstance(activity, ...) creates the singleton once and starts the load. On success
 * the callback stores the IDorrevikSdk and runs its init on the UI thread. The WeChat forwarders
 * do nothing until that store has happened.
 */
package com.dorrevik;

import android.app.Activity;
import android.content.Intent;

import com.dorrevik.base.IDorrevikSdk;
import com.dorrevik.util.SdkLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * SDK入口：加载插件并转发调用
 */
public class Dorrevik {
    private static volatile Dorrevik sInstance;
    private volatile IDorrevikSdk mSdk;

    private Dorrevik() {
    }

    /**
     * Null until the game has started the SDK.
     */
    public static Dorrevik getInstance() {
        return sInstance;
    }

    /**
     * Loads the plugin and inits it on the UI thread; a load failure reaches the listener's
     * onFailed with SdkLoader's message.
     */
    public static Dorrevik getInstance(final Activity activity, final String merchantId,
            final String appId, final String serverSeqNum, final String appKey,
            final InitListener listener) {
        // The class lock prevents a second instance; later calls reuse the instance but still
        // start a new load.
        synchronized (Dorrevik.class) {
            if (sInstance == null) {
                sInstance = new Dorrevik();
            }
        }
        // Read once into a final local, so the callback stores the sdk on the same instance that
        // is returned.
        final Dorrevik dorrevik = sInstance;
        SdkLoader.getSdk(activity, new SdkLoader.SdkLoadListener() {
            @Override
            public void onSdkLoaded(final IDorrevikSdk sdk, String msg) {
                if (sdk == null) {
                    listener.onFailed(msg);
                    return;
                }
                // Stored before init is posted, so WeChat calls that arrive after this point reach
                // the sdk even while init is still pending.
                dorrevik.mSdk = sdk;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sdk.init(activity, merchantId, appId, serverSeqNum, appKey, listener);
                    }
                });
            }
        });
        return dorrevik;
    }

    public void onWxHandleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (mSdk != null) {
            mSdk.handleIntent(intent, handler);
        }
    }

    public void onWxResp(BaseResp resp) {
        if (mSdk != null) {
            mSdk.onResp(resp);
        }
    }
}
