/*
 * Abstract base for module activities on MzTitleBarActivity. Each activity is added to the
 * application's activity stack in onInitialize, before the superclass runs. It is removed in
 * onSafeDestroy, which also dismisses any loading dialog still showing. Subclasses get one shared
 * loading dialog, a keyboard hider that runs on the UI thread, and a finder that can attach a
 * click listener.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

public abstract class BaseZHActivity extends MzTitleBarActivity {
    /**
     * Created lazily on the first showLoading and reused after that.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onSafeDestroy() throws Exception {
        MapzoneApplication.getInstance().removeFromStack(this);
        //页面关闭的时候清除进度
        dismissLoading();
        super.onSafeDestroy();
    }

    protected void hideSoftKeyboard() {
        // Posted through runOnUiThread so it can be called from any thread. Without a focused
        // view, nothing is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }

            }
        });


    }

    public void closeActivity() {
        hideSoftKeyboard();
        finish();
    }

    public void showLoading(String text) {
        if (loadingDialog == null) {
            // The dialog is bound to the application's current activity, not necessarily this one.
            // The text set by updateText stays for later calls that pass an empty text.
            loadingDialog = new LoadingDialog(MapzoneApplication.getInstance().getCurrentActivity(), "等待...", R.anim.frame);
        }
        if (!TextUtils.isEmpty(text)) {
            loadingDialog.updateText(text);
        }
        // Any exception from show is swallowed, so a failed show leaves no dialog and reports
        // nothing.
        try {
            loadingDialog.show();
        } catch (Exception e) {

        }
    }

    public void dismissLoading() {
        // Does nothing when no dialog exists or none is showing, so it can be called repeatedly.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        MapzoneApplication.getInstance().addToStack(this);
        super.onInitialize(savedInstanceState);
        if (ServerUrls.configVersion == 2) {
            findViewById(R.id.tv_translucent_head_title).setBackgroundResource(R.drawable.shape_title_bg);
            findViewById(R.id.toolbar_activity_base).setBackgroundResource(R.drawable.shape_title_bg);
        }

    }


    /**
     * Returns the view cast to the caller's type without a check. With a null listener the view is
     * returned unchanged.
     */
    protected <T extends View> T findViewWithListener(int id,
                                                      View.OnClickListener listener) {
        View view = findViewById(id);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        return (T) view;
    }

    protected <T extends View> T findClickableView2(int id) {
        return findViewWithListener(id, null);
    }

}
