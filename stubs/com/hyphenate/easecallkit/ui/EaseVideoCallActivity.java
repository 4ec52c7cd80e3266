// Stand-in for the call kit's (com.hyphenate.easecallkit) one-to-one call screen: who calls, the
// call's state, answer (its picture res/drawable/call_answer.png) and hang-up. No audio or video is carried.
package com.hyphenate.easecallkit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallType;

public class EaseVideoCallActivity extends Activity {
    protected EaseCallType callType = EaseCallType.SINGLE_VIDEO_CALL;
    protected String username;
    protected boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callType = EaseCallType.values()[getIntent().getIntExtra(EaseCallKit.EXTRA_CALL_TYPE, EaseCallType.SINGLE_VIDEO_CALL.ordinal())];
        username = getIntent().getStringExtra(EaseCallKit.EXTRA_FROM);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView from = new TextView(this);
        from.setText(username);
        root.addView(from);
        root.addView(view(new TextView(this), "tv_call_state"));
        root.addView(view(new TextView(this), "tv_call_state_voice"));
        root.addView(view(new Button(this), "bnt_video_transe"));
        root.addView(view(new TextView(this), "tv_voice_trans"));
        root.addView(view(new Button(this), "bnt_video_transe_comming"));
        root.addView(view(new Button(this), "btn_voice_trans"));
        ImageButton answer = view(new ImageButton(this), "btn_answer_call");
        answer.setImageResource(getResources().getIdentifier("call_answer", "drawable", getPackageName()));
        answer.setContentDescription("接听");
        // Answering only sets the flag; unlike the call kit, no call is connected and no media
        // starts.
        answer.setOnClickListener(v -> answered = true);
        root.addView(answer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        // Hanging up only closes the screen; the kit's listener hears no end reason here.
        hangUp.setOnClickListener(v -> finish());
        root.addView(hangUp);
        setContentView(root);
        initView();
    }

    private <V extends View> V view(V view, String idName) {
        view.setId(getResources().getIdentifier(idName, "id", getPackageName()));
        return view;
    }

    public void initView() {
    }

    /**
     * Empty here: no floating call window is shown, unlike the call kit.
     */
    public void showFloatWindow() {
    }
}
