/*
 * Receives WeChat SDK intents in an activity and passes them, along with responses, to the
 * Dorrevik instance when one exists, closing itself once a response arrives.
 */
package com.dorrevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivityImpl extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // If handling the launch intent throws, the activity closes at once instead of waiting
            // for a response.
            handleIntent(getIntent());
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (Dorrevik.getInstance() != null) {
            Dorrevik.getInstance().onWxResp(baseResp);
        }
        // Closes after every response, whether or not a Dorrevik instance exists to receive it.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Dorrevik.getInstance() != null) {
            // Passes this activity, which is also the IWXAPIEventHandler. With no instance the
            // intent is ignored and the activity stays open.
            Dorrevik.getInstance().onWxHandleIntent(intent, this);
        }
    }
}
