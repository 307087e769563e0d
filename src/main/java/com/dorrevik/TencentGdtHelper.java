/*
 * Starts Tencent GDT user-action reporting when the app is created, and logs a START_APP action
 * whenever the launcher activity resumes. onAppCreate reads the user action set id, app secret key
 * and channel from the TencentGdtEventLoggerImpl entry in PluginConfigHelper. If either of the
 * first two is empty, it logs an error and stops; otherwise it initialises GDTAction. A lifecycle
 * callback then compares each resumed activity's class name with the launch intent's component
 * name, which is looked up once and cached.
 */
package com.dorrevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qq.gdt.action.GDTAction;

import java.util.Map;

public class TencentGdtHelper {
  private static String sLauncherName;
  private static final String TAG = "TencentGdtHelper";

  @SuppressLint("ObsoleteSdkInt")
  public static void onAppCreate(Application app) {
    String actionSetId = getGdtUserActionSetID(app);
    System.out.println("dbg--actionSetId " + actionSetId);
    if (TextUtils.isEmpty(actionSetId)) {
      Log.e(TAG, "actionSetId is missing");
      return;
    }
    String appSecretKey = getGdtAppSecretKey(app);
    if (TextUtils.isEmpty(appSecretKey)) {
      Log.e(TAG, "appSecretKey is missing");
      return;
    }
    String channel = getGdtChannel(app);
    if (TextUtils.isEmpty(channel)) {
      // A missing channel is passed to init as an empty string rather than null.
      channel = "";
    }
    GDTAction.init(app, actionSetId, appSecretKey, channel);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      app.registerActivityLifecycleCallbacks(
          new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity,
                Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
              // Fires on every resume of the launcher activity, not just the first, so returning
              // to it from another activity logs START_APP again.
              if (isLauncherActivity(activity)) {
                GDTAction.logAction("START_APP");
              }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
          });
    }

  }

  private static String getLauncherName(Context context) {
    if (!TextUtils.isEmpty(sLauncherName)) {
      return sLauncherName;
    }
    try {
      Intent launchIntent =
          context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // If there is no launch intent, the resulting exception is caught and the name stays null,
      // so the lookup is retried on the next call.
      sLauncherName = launchIntent.getComponent().getClassName();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sLauncherName;
  }

  private static boolean isLauncherActivity(Activity activity) {
    // When the launcher name is null no activity matches, since an activity's class name is never
    // null.
    return TextUtils.equals(activity.getClass().getName(), getLauncherName(activity));
  }

  private static String getGdtUserActionSetID(Context context) {
    PluginConfigHelper.PluginConfig config = PluginConfigHelper
        .getConfig(context, "TencentGdtEventLoggerImpl");
    if (config == null) {
      return "";
    }
    Map<String, String> params = config.getParams();
    if (params == null) {
      return "";
    }
    // May be null when the key is absent; onAppCreate treats null and empty alike.
    return params.get("user_action_set_id");
  }

  private static String getGdtAppSecretKey(Context context) {
    PluginConfigHelper.PluginConfig config = PluginConfigHelper
        .getConfig(context, "TencentGdtEventLoggerImpl");
    if (config == null) {
      return "";
    }
    Map<String, String> params = config.getParams();
    if (params == null) {
      return "";
    }
    return params.get("app_secret_key");
  }

  private static String getGdtChannel(Context context) {
    PluginConfigHelper.PluginConfig config = PluginConfigHelper
        .getConfig(context, "TencentGdtEventLoggerImpl");
    if (config == null) {
      return "";
    }
    Map<String, String> params = config.getParams();
    if (params == null) {
      return "";
    }
    return params.get("channel");
  }
}
