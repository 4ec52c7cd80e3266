/*
 * Settings menu with five rows, each opening another screen. A single SafeClickListener instance
 * is attached to every row in initView and picks the target activity by the clicked view's id. A
 * new row therefore needs its layout id both in initView and in the listener's chain.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;
import com.zallabex.zmnmodule.R;

public class SettingActivity extends MzTitleBarActivity {

    /**
     * Shared by all five rows; a click on a view whose id matches none of the branches does
     * nothing.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            // The ids compared here are the same ones initView looks up, so each branch fires only
            // for the row it was registered on.
            if (id == R.id.xh_setting_tianditu_tk_layout) {// 设置天地图TK
                Intent intent = new Intent(SettingActivity.this, TianDiTuTokenSettingActivity.class);
                startActivity(intent);
            } else if (id == R.id.xh_setting_user) {// 用户信息
                startActivity(new Intent(SettingActivity.this, UserSettingActivity.class));
            } else if (id == R.id.xh_setting_reset_password) {// 重设密码
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, XhResetPasswordActivity.class);
                startActivity(intent);
            } else if (id == R.id.xh_setting_about_layout) {// 关于
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, XhAboutActivity.class);
                startActivity(intent);
            } else if (id == R.id.xh_setting_keep_live_layout) {// 后台运行权限
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, XhKeepBackgroundActivity.class);
                startActivity(intent);
            }

        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        // The layout must be set before initView, since the lookups there search this content
        // view.
        setContentView(R.layout.activity_setting);
        setTitle("设置");

        initView();
    }


    private void initView() {
        // The rows are found as LinearLayout, so each of these ids must belong to a LinearLayout
        // or a subclass in activity_setting. Otherwise the assignment fails with a cast error.
        LinearLayout tiandituLayout = findViewById(R.id.xh_setting_tianditu_tk_layout);
        LinearLayout userLayout = findViewById(R.id.xh_setting_user);
        LinearLayout resetPasswordLayout = findViewById(R.id.xh_setting_reset_password);
        LinearLayout aboutLayout = findViewById(R.id.xh_setting_about_layout);
        LinearLayout keepLiveLayout = findViewById(R.id.xh_setting_keep_live_layout);
        //设置监听
        tiandituLayout.setOnClickListener(clickListener);
        userLayout.setOnClickListener(clickListener);
        resetPasswordLayout.setOnClickListener(clickListener);
        aboutLayout.setOnClickListener(clickListener);
        keepLiveLayout.setOnClickListener(clickListener);
    }
}
