/*
 * Requests runtime permissions for an Activity and reports the outcome through
 * RequestPermissionListener. request can show an explanation dialog first. doRequest finds the
 * permissions still missing and, on Android M or later, adds a UI-less RequestFragment that asks
 * the system and receives the answer. The fragment removes itself and passes the result to
 * onResult. When a permission is permanently denied and showSetting is on, onResult first offers a
 * dialog leading to the app's settings page, then calls the listener.
 */
package com.dorrevik.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dorrevik.activity.SdkLoadActor;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for permissions through a headless fragment, so the game's Activity needs no
 * onRequestPermissionsResult of its own.
 */
public class PermissionUtil {
    private static final String TAG = "dorrevik_permission";

    private final Activity activity;
    /**
     * The Builder itself, kept by reference; its texts, color and flags are read each time a
     * dialog is shown.
     */
    private final Builder options;

    public interface RequestPermissionListener {
        /**
         * @param isAlwaysDenied a permission was denied and the system will no longer ask for it
         */
        void callback(boolean isAllGranted, boolean isAlwaysDenied);
    }

    private PermissionUtil(Builder builder) {
        activity = builder.activity;
        options = builder;
    }

    /**
     * With showRequest the message is shown first; cancelling it reports a denial.
     */
    public void request(String message, final String[] permissions,
            final RequestPermissionListener listener) {
        // Without showRequest the system is asked at once and message is not used.
        if (!options.showRequest) {
            doRequest(permissions, listener);
            return;
        }
        showDialog(message, options.cancelBtnText, options.ensureBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button, the cancel button here, reports not granted and not always
                // denied, without asking the system.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doRequest(permissions, listener);
                } else {
                    listener.callback(false, false);
                }
            }
        });
    }

    private void doRequest(String[] permissions, RequestPermissionListener listener) {
        List<String> denied = new ArrayList<>();
        // Collects only the missing permissions, e.g. asking for CAMERA and STORAGE while CAMERA
        // is held leaves just STORAGE to request.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // Nothing missing reports all granted. Below M there is no runtime request, so missing
        // permissions are reported as denied without asking and never as always denied.
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.callback(denied.isEmpty(), false);
            return;
        }
        // The fragment receives the system's answer in place of the Activity; its fields are set
        // directly before it is added.
        RequestFragment fragment = new RequestFragment();
        fragment.permissionUtil = this;
        fragment.permissions = denied.toArray(new String[0]);
        fragment.listener = listener;
        // commitAllowingStateLoss lets the add go through even after the Activity has saved its
        // state; a fragment recreated from that state arrives without its fields and removes
        // itself in onCreate.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    private void onResult(boolean isAllGranted, boolean isAlwaysDenied,
            final RequestPermissionListener listener) {
        // The settings dialog appears only when something is denied, at least one denial is
        // permanent and showSetting is on; every other case goes straight to the listener.
        if (isAllGranted || !isAlwaysDenied || !options.showSetting) {
            listener.callback(isAllGranted, isAlwaysDenied);
            return;
        }
        showDialog(options.settingMsg, options.settingCancelText, options.settingEnsureText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // Opens this app's system settings page, where the user can grant the
                    // permission by hand.
                    activity.startActivity(intent);
                }
                // Reported as denied and always denied whichever button was pressed; the listener
                // hears nothing of a later change made in settings.
                listener.callback(false, true);
            }
        });
    }

    private void showDialog(String message, String cancelText, String ensureText,
            DialogInterface.OnClickListener clickListener) {
        SpannableString msg = new SpannableString(message);
        // The whole message is colored with msgColor, -1 by default, which as an ARGB color int is
        // opaque white.
        msg.setSpan(new ForegroundColorSpan(options.msgColor), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setCancelable(false) forces the user to press a button, so the click listener, and
        // through it the callback, always runs.
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
                .setCancelable(false)
                .setMessage(msg)
                .setNegativeButton(cancelText, clickListener)
                .setPositiveButton(ensureText, clickListener)
                .show();
    }

    /**
     * Requests the permissions when added and gets the system's answer itself.
     */
    public static class RequestFragment extends Fragment {
        private PermissionUtil permissionUtil;
        private String[] permissions;
        private RequestPermissionListener listener;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without its request: nothing to ask.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Requested from the fragment, so the answer arrives in this fragment's
            // onRequestPermissionsResult with the same request code.
            requestPermissions(permissions, SdkLoadActor.REQ_CODE_PERMISSION);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != SdkLoadActor.REQ_CODE_PERMISSION || listener == null) {
                return;
            }
            // Starts true only when there is one result for each permission; any non-granted entry
            // below turns it false.
            boolean isAllGranted = grantResults.length == permissions.length;
            boolean isAlwaysDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    // A denial for which the system no longer shows a rationale is taken as
                    // permanent, e.g. after the user chose not to be asked again.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        isAlwaysDenied = true;
                    }
                }
            }
            // Removed before reporting, so the fragment does not stay attached to the Activity.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            permissionUtil.onResult(isAllGranted, isAlwaysDenied, listener);
            // Cleared so that a repeated result for this fragment is ignored by the check at the
            // top.
            listener = null;
        }
    }

    /**
     * Fluent settings: each setter returns the builder so calls chain, and build wraps this
     * builder without copying it.
     */
    public static class Builder {
        private Activity activity;
        private boolean showRequest;
        private boolean showSetting;
        private String cancelBtnText;
        private String ensureBtnText;
        /**
         * msgColor defaults to -1; the other fields default to false or null.
         */
        private int msgColor = -1;
        private String settingMsg;
        private String settingCancelText;
        private String settingEnsureText;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setShowRequest(boolean showRequest) {
            this.showRequest = showRequest;
            return this;
        }

        public Builder setShowSetting(boolean showSetting) {
            this.showSetting = showSetting;
            return this;
        }

        public Builder setCancelBtnText(String cancelBtnText) {
            this.cancelBtnText = cancelBtnText;
            return this;
        }

        public Builder setEnsureBtnText(String ensureBtnText) {
            this.ensureBtnText = ensureBtnText;
            return this;
        }

        public Builder setMsgColor(int msgColor) {
            this.msgColor = msgColor;
            return this;
        }

        public Builder setSettingMsg(String settingMsg) {
            this.settingMsg = settingMsg;
            return this;
        }

        public Builder setSettingCancelText(String settingCancelText) {
            this.settingCancelText = settingCancelText;
            return this;
        }

        public Builder setSettingEnsureText(String settingEnsureText) {
            this.settingEnsureText = settingEnsureText;
            return this;
        }

        public PermissionUtil build() {
            return new PermissionUtil(this);
        }
    }
}
