/*
 * Starts Dorrevik from a plain host activity and waits for its init callback. It then opens
 * WXEntryActivityImpl with a cancelled auth response in its intent extras. The test checks that
 * the activity finishes and that SdkImpl logged the response with its error code.
 */
package com.dorrevik;

import static com.dorrevik.TestHttp.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevik.util.SdkLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** WeChat's intent goes through Dorrevik to the SDK, and the activity finishes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityImplTest {

    @Test
    public void handsWeChatResponseToSdkAndFinishes() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops any SDK loaded by an earlier test, so getInstance loads it afresh.
        SdkLoader.destroy();
        // A one-element array lets the anonymous listener set a flag that the lambda below can
        // read.
        boolean[] done = new boolean[1];
        Dorrevik.getInstance(game, "2001", "10001", "1", "key", new InitListener() {
            @Override
            public void onInitComplete() {
                done[0] = true;
            }

            @Override
            public void onFailed(String errMsg) {
            }
        });
        assertTrue(until(() -> done[0], 10000));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        // toBundle writes the response into extras in the form the entry activity reads.
        resp.toBundle(extras);
        WXEntryActivityImpl entry = Robolectric.buildActivity(WXEntryActivityImpl.class,
                new Intent(game, WXEntryActivityImpl.class).putExtras(extras)).create().get();

        assertTrue(entry.isFinishing());
        // Only this log line shows that the response reached the SDK.
        assertTrue(ShadowLog.getLogsForTag("SdkImpl").stream()
                .anyMatch(log -> log.msg.contains("onResp type=1 errCode=" + BaseResp.ErrCode.ERR_USER_CANCEL)));
    }
}
