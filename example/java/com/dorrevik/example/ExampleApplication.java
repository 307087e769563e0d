/*
 * Application for the example game; on process start it passes itself to
 * TencentGdtHelper.onAppCreate after the framework's own setup.
 */
package com.dorrevik.example;

import android.app.Application;

import com.dorrevik.TencentGdtHelper;

/**
 * The example game's Application: it starts GDT attribution as a game does.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TencentGdtHelper.onAppCreate(this);
    }
}
