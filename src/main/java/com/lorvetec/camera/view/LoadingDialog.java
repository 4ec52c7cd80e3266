/*
 * Progress dialog with a transparent theme that shows a custom layout: a text message and an icon
 * whose frame animation plays while the dialog is up. The constructor only stores the message and
 * icon resource. onCreate inflates the layout, looks up both views and then starts the animation,
 * in that order.
 */
package com.lorvetec.camera.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

public class LoadingDialog extends ProgressDialog {

    private String message;
    private TextView loadingText;
    private int iconResId;
    private ImageView loadingIcon;
    private AnimationDrawable frameAnimation;

    public LoadingDialog(Context context, String message, int iconResId) {
        super(context, R.style.dialogTransparent);
        this.message = message;
        this.iconResId = iconResId;
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        setContentView(R.layout.progress_dialog);
        loadingText = (TextView) findViewById(R.id.loadingTv);
        loadingIcon = (ImageView) findViewById(R.id.loadingIv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        startLoadingAnimation();
    }

    private void startLoadingAnimation() {
        loadingIcon.setBackgroundResource(iconResId);
        // The cast requires iconResId to be a frame-animation drawable; any other background type
        // throws ClassCastException here.
        frameAnimation = (AnimationDrawable) loadingIcon.getBackground();
        // Starting is deferred to the icon's message queue because an AnimationDrawable started
        // during onCreate, before the view is attached to a window, may not run.
        loadingIcon.post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
        loadingText.setText(message);
    }
}
