/*
 * Transparent ProgressDialog that shows a frame-animated icon over a message, centred and full
 * width, and not cancelled by touches outside it. Its views are looked up only in onCreate, which
 * runs when the dialog is first shown, so updateText must not be called before show().
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;

public class LoadingDialog extends ProgressDialog {
    private ImageView loadingIcon;
    private TextView loadingText;
    private String message;
    private AnimationDrawable frameAnimation;
    private int iconRes;

    public LoadingDialog(Context context, String message, int iconRes) {
        super(context, R.style.dialogTransparent);
        this.message = message;
        this.iconRes = iconRes;
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        setContentView(R.layout.progress_dialog);
        loadingText = findViewById(R.id.loadingTv);
        loadingIcon = findViewById(R.id.loadingIv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        initViews();
        startAnimation();
    }

    private void startAnimation() {
        // The resource passed to the constructor must be an animation-list, because the background
        // is cast to AnimationDrawable on the next line.
        loadingIcon.setBackgroundResource(iconRes);

        frameAnimation = (AnimationDrawable) loadingIcon.getBackground();
        // Starting is posted to the icon so it runs after the view is attached; an
        // AnimationDrawable started directly in onCreate may not animate.
        loadingIcon.post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
        loadingText.setText(message);
    }

    public void updateText(String text) {
        loadingText.setText(text);
    }

}
