/*
 * Base for screens built on ExpandableListActivity. It sets up the a_time_line layout and its
 * custom action bar, makes the status bar transparent on Lollipop and later, and handles back
 * navigation by finishing with a slide-in-from-left transition. The back views are found in
 * onCreate before any listener is attached.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.app.ExpandableListActivity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.ui.ActivityTransition;

public class BaseExpandableListActivity extends ExpandableListActivity {
    RelativeLayout backLayout;
    ImageView backImageView;
    TextView titleView;

    @Override
    public void onBackPressed() {
        finish();
        ActivityTransition.slideInFromLeft(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_time_line);
        // Config version 2 swaps the header and action bar for the shape_title_bg background.
        if (ServerUrls.configVersion == 2) {
            findViewById(R.id.tv_translucent_head_title).setBackgroundResource(R.drawable.shape_title_bg);
            findViewById(R.id.rl_actionbar_title).setBackgroundResource(R.drawable.shape_title_bg);
        }
        titleView = (TextView) findViewById(R.id.xh_action_bar_title_tv);
        backImageView = (ImageView) findViewById(R.id.xh_action_bar_back_img);
        backLayout = (RelativeLayout) findViewById(R.id.xh_action_bar_back_layout);
        LinearLayout rightLayout = (LinearLayout) findViewById(R.id.xh_action_bar_right);
        // Installs the default back handler. It must come after backImageView and backLayout are
        // found, because it sets listeners on both.
        setBackClickListener(null);
        initTranslucentStatusBar();
    }

    public void initTranslucentStatusBar() {
        // Below Lollipop this method does nothing and the head-title view keeps its layout
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Content is laid out under the status bar. The tv_translucent_head_title view is then
            // shown, when the layout has one, to fill that space.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            View view = findViewById(R.id.tv_translucent_head_title);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setBackClickListener(View.OnClickListener onBackClickListener) {
        // A null argument installs the default handler, which marks the back image selected and
        // then calls onBackPressed. The same listener is set on both the image and its layout.
        if (onBackClickListener == null) {
            onBackClickListener = new View.OnClickListener() {
                @SuppressLint("ResourceAsColor")
                @Override
                public void onClick(View v) {
                    backImageView.setSelected(true);
                    onBackPressed();
                }
            };
        }
        backImageView.setOnClickListener(onBackClickListener);
        backLayout.setOnClickListener(onBackClickListener);
    }

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }
}
