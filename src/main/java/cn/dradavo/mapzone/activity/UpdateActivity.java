/*
 * Shows the update screen under a transparent status bar and closes it from any of three header
 * views. onInitialize sets the layout and makes the window draw behind the status bar. It then
 * sizes two placeholder views to the status bar height, so the header content starts below it. One
 * shared click listener finishes the activity.
 */
package cn.dradavo.mapzone.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;

public class UpdateActivity extends MzTryActivity {
    private TextView titleView;
    private TextView statusBarView;

    /**
     * Shared by the back button, the toolbar back area and the title text. The id check means a
     * view with any other id does nothing, even if this listener is attached to it.
     */
    private SafeClickListener backClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.btn_title_update_activity || id == R.id.tool_bar_back || id == R.id.tv_title_base_activity) {
                finish();
            }
        }
    };

    private void initView() {
        ImageButton backButton = findViewById(R.id.btn_title_update_activity);
        TextView titleTextView = findViewById(R.id.tv_title_base_activity);
        backButton.setOnClickListener(backClickListener);
        findViewById(R.id.tool_bar_back).setOnClickListener(backClickListener);
        titleTextView.setOnClickListener(backClickListener);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // The layout must be set first, because every later step looks views up by id.
        setContentView(R.layout.activity_update);
        setImmersiveStatusBar();
        applyTranslucentStatusBar();
        initView();
        RunLogger.log("UpdateActivity，更新界面");
    }

    /**
     * 获取状态栏高度
     */
    @Override
    public int getStatusBarHeight() {
        Resources resources = getResources();
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
        // found, and the placeholders then get height 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 初始化 设置状态栏占位高度
     */
    @Override
    public void applyTranslucentStatusBar() {
        titleView = findViewById(R.id.tv_translucent_head_title);
        statusBarView = findViewById(R.id.tv_state_bar_height);
        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        titleView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams statusParams = statusBarView.getLayoutParams();
        statusParams.height = getStatusBarHeight();
        statusBarView.setLayoutParams(statusParams);
        // Heights are set on every version, but the placeholders become visible only from
        // Lollipop. That matches where setImmersiveStatusBar lets content draw under the status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleView.setVisibility(View.VISIBLE);
            statusBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置沉浸式状态栏
     */
    public void setImmersiveStatusBar() {
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lays content out under the status bar without
        // hiding the bar. That is why the placeholder views need the status bar height.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //清除半透明状态栏标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(flag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色为透明
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
