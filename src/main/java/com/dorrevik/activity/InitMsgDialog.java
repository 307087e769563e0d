/*
 * Shows a bottom-anchored message bubble that the user cannot close, used for plugin-update
 * progress and error text. The static show() replaces any earlier instance registered under the
 * class-name tag and passes the text in the arguments bundle. onCreateView builds the whole view
 * tree in code and reads that argument as the first text. Later updates go through setText, which
 * only works once onCreateView has created textView. It posts the change to the view's queue, so
 * callers on any thread can use it.
 */
package com.dorrevik.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.Util;

public class InitMsgDialog extends DialogFragment {

    /**
     * Created in onCreateView and null before that, so setText calls made earlier change nothing.
     */
    private TextView textView;

    /**
     * Removing the old fragment and showing the new one share one transaction, so at most one
     * dialog with this tag is added at a time. The text also goes into the arguments because the
     * view does not exist yet when show() returns.
     */
    public static InitMsgDialog show(Activity activity, String text) {
        String TAG = InitMsgDialog.class.getName();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        InitMsgDialog initDialog = new InitMsgDialog();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        initDialog.setArguments(bundle);
        initDialog.show(fragmentTransaction, TAG);
        initDialog.setText(text);

        return initDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which is why this
        // runs first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and cancel are both disabled. With the key listener below, only a
        // dismiss() call from code removes the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // swallow the release of the back key so the dialog cannot be dismissed
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The back key's ACTION_DOWN returns false and falls through to default
                    // handling; only the release is consumed.
                    return event.getAction() == KeyEvent.ACTION_UP;
                }
                return false;
            }
        });
        setBottomShow();
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setBackgroundColor(0x00000000);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        textView = new TextView(getActivity());
        ViewCompat.setBackground(textView, bgDrawable());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setTextColor(Color.WHITE);
        // With 8 dp converted to pixels as p, the text gets 2p of horizontal padding and p of
        // vertical padding, plus a bottom margin of p that lifts the bubble off the screen edge.
        int padding = Util.dip2px(getActivity(), 8f);
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setGravity(Gravity.CENTER);

        // show() always stores the "text" key, so the first frame already carries the message.
        String initText = getArguments().getString("text");
        textView.setText(initText);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.bottomMargin = padding;
        textView.setLayoutParams(textLayoutParams);
        linearLayout.addView(textView);

        return linearLayout;
    }

    /**
     * Sizes the window to its content, pins it to the bottom, turns off dimming and clears the
     * default background and decor padding, so only the rounded bubble is visible. The animation
     * style is looked up by name at runtime; getIdentifier returns 0 when no style has that name.
     */
    private void setBottomShow() {
        Window win = getDialog().getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wlp = win.getAttributes();
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.BOTTOM;
        wlp.windowAnimations = getResources().getIdentifier("dcn_bottom_dialog_anim", "style", getActivity().getPackageName());
        wlp.dimAmount = 0;
        win.setAttributes(wlp);
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private Drawable bgDrawable() {
        float radius = Util.dip2px(getActivity(), 16f);
        // RoundRectShape takes an x and y radius for each of the four corners, so eight equal
        // values give evenly rounded corners. The null inset and inner radii make a solid fill.
        float[] outerRadii = {
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        };
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(Color.parseColor("#de000000"));
        return shapeDrawable;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Accepts any CharSequence, so spanned text such as a clickable retry link keeps its spans.
     * LinkMovementMethod, set in onCreateView, makes those spans respond to taps.
     */
    public void setText(final CharSequence text) {
        if (textView != null) {
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setText(text);
                }
            });
        }
    }

}
