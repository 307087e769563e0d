/*
 * Stand-in for the SDK plugin proper (sign-in, pay and ads behind IDorrevikSdk), which ships as
 * the plugin apk and is not rebuilt here. It completes init and turns WeChat's intent into the
 * WeChat SDK's own response.
 */
package com.dorrevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorrevik.base.IDorrevikSdk;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class SdkImpl implements IDorrevikSdk {
    private static final String TAG = "SdkImpl";

    public SdkImpl() {
    }

    @Override
    public void init(Activity activity, String merchantId, String appId, String serverSeqNum,
            String appKey, InitListener listener) {
        Log.i(TAG, "init appId=" + appId + " merchantId=" + merchantId + " serverSeqNum=" + serverSeqNum);
        listener.onInitComplete();
    }

    @Override
    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        BaseResp resp;
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                resp = new SendAuth.Resp(extras);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp(extras);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp(extras);
                break;
            default:
                return;
        }
        handler.onResp(resp);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp type=" + resp.getType() + " errCode=" + resp.errCode + " errStr=" + resp.errStr);
    }
}
