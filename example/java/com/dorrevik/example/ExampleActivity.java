/*
 * Launches the example game. onCreate puts a callback in ConstantsListener.sInitListener2 that
 * turns the SDK's init outcome into a text, then hands the fixed test ids to SdkLoadActor and
 * calls init. report prints that text and stores it in sResult, which ExampleGameRun polls to
 * learn that the SDK has answered.
 */
package com.dorrevik.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorrevik.InitListener;
import com.dorrevik.activity.SdkLoadActor;
import com.dorrevik.util.ConstantsListener;

/**
 * The example game's launcher Activity: it starts the SDK with test values and prints the result.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "example-app-key";
    public static final String MERCHANT_ID = "2001";
    public static final String SERVER_SEQ_NUM = "1";

    /** "init complete" or "init failed: ..." once the SDK has reported. */
    public static volatile String sResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is installed before SdkLoadActor is created and init runs.
        ConstantsListener.sInitListener2 = new InitListener() {
            @Override
            public void onInitComplete() {
                report("init complete");
            }

            @Override
            public void onFailed(String errMsg) {
                report("init failed: " + errMsg);
            }
        };
        new SdkLoadActor(this, APP_ID, APP_KEY, MERCHANT_ID, SERVER_SEQ_NUM).init();
    }

    private static void report(String result) {
        System.out.println("[game] " + result);
        // sResult is volatile, so the polling test thread sees this write on its next read.
        sResult = result;
    }
}
