/*
 * Fills an About screen with the app version, version notes from a bundled HTML page and, when the
 * cached record of the signed-in user has one, its review number and data-source text. Seven taps
 * on the logo within two seconds switch between official and test mode. The mode is kept in the
 * SWITCHMODEL preference and is also passed to the application's base URL. onInitialize must read
 * switchModel before calling showVersionInfo, because both that method and the tap handler compare
 * it without a null check.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.ui.ActivityTransition;

public class XhAboutActivity extends BaseZHActivity {

    WebView versionDescribeView;

    // 显示版本
    private TextView versionView;
    // 点击次数、给切正式、测试版
    private long[] clickTimes;
    /**
     * Holds "official" or "test" and is kept in step with the SWITCHMODEL preference by the tap
     * handler.
     */
    private String switchModel;

    private void showVersionInfo() {
        // 获取当前用户的审图号
        String str_shentuNum = DatabaseManager.getInstance().getCacheTable()
                .findUserByPhone(UserSession.getInstance().getUser().getUser_phone_num())
                .getDrawingReviewNo();
        if (!TextUtils.isEmpty(str_shentuNum)) {
            // The stored text is split at the data-source marker: "X数据来源Y" becomes "审图号：X" on one
            // line and "数据来源Y" on the other.
            String ss_shentu = "审图号：" + str_shentuNum.split("数据来源")[0];
            String ss_laiyuan = "数据来源" + str_shentuNum.split("数据来源")[1];
            TextView shentuhao = findViewById(R.id.shentuhao);
            TextView shujulaiyuan = findViewById(R.id.shujulaiyuan);
            shentuhao.setVisibility(View.VISIBLE);
            shujulaiyuan.setVisibility(View.VISIBLE);
            shentuhao.setText(ss_shentu);
            shujulaiyuan.setText(ss_laiyuan);
        }
        // This replaces the "v"-prefixed text set in onInitialize with the version name plus a
        // test or official suffix, without the "v".
        if (switchModel.equals("test")) {
            versionView.setText(getResources().getString(cn.dradavo.mapzone.R.string.app_version) + getResources().getString(cn.dradavo.mapzone.R.string.test));
        } else {
            versionView.setText(getResources().getString(cn.dradavo.mapzone.R.string.app_version) + getResources().getString(cn.dradavo.mapzone.R.string.official));
        }
    }

    private void showTestModeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(cn.dradavo.mapzone.R.string.app_name)
                .setMessage("已切换到测试模式，会自动到测试服务器获取最新测试版本，此功能需要重启程序后才可生效。")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    public MapzoneApplication getMapzoneApplication() {
        return (MapzoneApplication) getApplication();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setContentView(R.layout.about);
        setTitle("关于");
        if (ActivityTransition.enabled) {
            findViewById(R.id.about_copright_date).setVisibility(View.VISIBLE);
        }
        versionView = findViewById(R.id.about_version);
        versionView.setText("v" + getResources().getString(R.string.app_version));

        // 版本说明
        versionDescribeView = findViewById(R.id.xh_about_version_describe);
        versionDescribeView.loadUrl("file:////android_asset/about/versiondescribe.html");

        // 切正式、测试模式
        View logoView = findViewById(R.id.logo);
        // A sliding window of the last seven tap times. The slots start at zero, so early taps
        // cannot trigger a switch.
        clickTimes = new long[7];
        switchModel = AppSettings.getInstance().getPreference("SWITCHMODEL", "official");

        showVersionInfo();

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("MzOnClickListener", "onClick_try: ");

                // Each tap shifts the window left, dropping the oldest time, and puts the newest
                // time in the last slot.
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

                // Slot 0 holds the time of the tap six taps earlier. For example, with taps at 0,
                // 300, 600, 900, 1200, 1500 and 1800 ms, slot 0 is 0 and now is 1800, so 0 >= 1800
                // - 2000 holds and the mode flips.
                if (clickTimes[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    // An empty stored mode counts as official, so the next switch goes to test.
                    if (switchModel.equals("official") || TextUtils.isEmpty(switchModel)) {
                        ToastUtils.showToast(XhAboutActivity.this, "进入测试模式");
                        getMapzoneApplication().setBaseUrl("test");
                        AppSettings.getInstance().setString("SWITCHMODEL", "test");
                        switchModel = "test";
                        versionView.setText("v" + getResources().getText(cn.dradavo.mapzone.R.string.app_version)
                                + getResources().getString(cn.dradavo.mapzone.R.string.test));
                        // The new mode only takes effect after a restart, which this dialog tells
                        // the user.
                        showTestModeDialog();

                    } else if (switchModel.equals("test")) {
                        ToastUtils.showToast(XhAboutActivity.this, "进入正式模式");
                        getMapzoneApplication().setBaseUrl("official");
                        AppSettings.getInstance().setString("SWITCHMODEL", "official");
                        switchModel = "official";
                        versionView.setText("v" + getResources().getText(cn.dradavo.mapzone.R.string.app_version));
                        DialogHelper.showMessage(XhAboutActivity.this, "测试模式已关闭。");
                    }
                    // Clearing the window means another seven fast taps are needed. Without it,
                    // the very next tap would still pass the check and flip the mode back.
                    clickTimes = new long[7];
                }
            }
        });
    }
}
