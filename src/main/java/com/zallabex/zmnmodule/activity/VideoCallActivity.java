/*
 * Customizes the inherited call screen. Before the base view setup runs, it lets the window show
 * over the lock screen and lays the content out under a transparent status bar. After that setup
 * it writes the invitation text for the call type and hides the voice-transfer controls. The
 * hiding is repeated on every resume, and the floating-window hook is overridden to do nothing.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.ui.EaseVideoCallActivity;
import com.zallabex.zmnmodule.R;

public class VideoCallActivity extends EaseVideoCallActivity {

    /**
     * Three transfer views are set to GONE and the two voice-transfer views are made unclickable.
     * It runs after super.initView() and again in onResume, so the controls stay hidden each time
     * the screen returns to the foreground.
     */
    private void hideVoiceTransButtons() {
        findViewById(R.id.bnt_video_transe).setVisibility(View.GONE);
        findViewById(R.id.tv_voice_trans).setVisibility(View.GONE);
        findViewById(R.id.bnt_video_transe_comming).setVisibility(View.GONE);
        findViewById(R.id.btn_voice_trans).setClickable(false);
        findViewById(R.id.tv_voice_trans).setClickable(false);
    }

    /**
     * 沉浸式状态栏
     */
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        // The translucent-status flag is added only on API 19 and 20; from API 21 the block below
        // clears it and uses system UI flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (on) {
            ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
            View childView = rootView.getChildAt(0);
            // Only the first child of the content frame is marked to fit system windows, and only
            // when on is true.
            if (childView != null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                childView.setFitsSystemWindows(true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 清除透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 内容延伸到状态栏下方
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(option);
            // 设置状态栏透明
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void initView() {
        // These window changes are applied before super.initView() builds the base views.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setTranslucentStatus(true);
        super.initView();
        TextView state = findViewById(R.id.tv_call_state);
        TextView callStateText = findViewById(R.id.tv_call_state_voice);
        // Any call type other than SINGLE_VIDEO_CALL is handled as a voice call: the answer button
        // gets the pickup drawable and the voice invitation text is shown.
        if (callType == EaseCallType.SINGLE_VIDEO_CALL) {
            Log.e("TAG","EaseCallType.SINGLE_VIDEO_CALL");
            state.setText("邀请你进行视频通话");
            callStateText.setText("邀请你进行视频通话");
        }else{
            ImageButton answerCall = findViewById(R.id.btn_answer_call);
            answerCall.setBackground(getResources().getDrawable(R.drawable.em_call_pickup));
            state.setText("邀请你进行语音通话");
            callStateText.setText("邀请你进行语音通话");
        }
        hideVoiceTransButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideVoiceTransButtons();
    }

    @Override
    public void showFloatWindow() {
        // 不显示悬浮窗
    }
}
