package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;

import mzgis.core.map.api.data.model.kernel.KernelInfo;

public class AboutActivity extends MzTitleBarActivity {

    /**
     * Holds the uptime of the last seven icon taps, oldest first; a zero means that slot has not
     * been filled yet.
     */
    private long[] clickTimes;
    private TextView appNameView;
    private TextView versionCodeView;
    private TextView copyrightView;
    /**
     * Cached SWITCHMODEL value; it is empty when never set, and the click handler treats empty
     * like official.
     */
    private String switchModel;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences upgradePrefs;

    private void initViews() {

        upgradePrefs = getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        switchModel = upgradePrefs.getString("SWITCHMODEL", "");
        appNameView = ((TextView) findViewById(R.id.appname));
        versionCodeView = ((TextView) findViewById(R.id.tv_app_version_code));
        copyrightView = ((TextView) findViewById(R.id.mapzone_version_and_copright_tv));
        ImageView iconView = ((ImageView) findViewById(R.id.about_iclucher));
        // The array length sets how many taps are needed to switch the mode.
        clickTimes = new long[7];
        iconView.setOnClickListener(iconClickListener);
        updateVersionInfo();
    }

    private void updateVersionInfo() {
        versionCodeView.setText("v " + MapzoneApplication.getInstance().getVersionName());
        String copyrightInfo = "平台版本：" + getResources().getString(R.string.mapzone_version) + "   内核版本："
                + KernelInfo.getVersion() + "<br/><br/>" + getResources().getString(R.string.about_copright_name) + "<br/>"
                + getResources().getString(R.string.about_copright_date);
        // Html.fromHtml turns the <br/> tags into line breaks.
        copyrightView.setText(Html.fromHtml(copyrightInfo));

        // Any value other than test, including empty, labels the app as official.
        if (switchModel.equals("test")) {
            appNameView.setText(getResources().getString(R.string.app_name) + getResources().getString(R.string.test));
        } else {
            appNameView.setText(getResources().getString(R.string.app_name) + getResources().getString(R.string.official));
        }

    }

    SafeClickListener iconClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            switch (v.getId()) {
                case R.id.about_iclucher:
                    // 每次点击时，数组向前移动一位
                    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                    // 为数组最后一位赋值
                    clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                    // Example: taps at 0, 300, 600, 900, 1200, 1500 and 1800 ms. After the seventh
                    // tap clickTimes[0] is 0 and now is 1800, so 0 >= 1800 - 2000 holds and the
                    // mode flips. With fewer than seven taps clickTimes[0] stays 0, which fails
                    // once uptime is past 2000 ms.
                    if (clickTimes[0] >= (SystemClock.uptimeMillis() - 2000)) {

                        // The value is re-read from preferences because the field is not updated
                        // after a switch, so a second switch on this screen sees the saved mode.
                        switchModel = upgradePrefs.getString("SWITCHMODEL", "");
                        prefsEditor = upgradePrefs.edit();
                        if (switchModel.equals("official") || TextUtils.isEmpty(switchModel)) {
                            setActionInfo("进入测试模式");
                            getMapzoneApplication().setBaseUrl("test");
                            prefsEditor.putString("SWITCHMODEL", "test");
                            appNameView.setText(getResources().getText(R.string.about_version)
                                    + getResources().getString(R.string.test));
                            // commit writes synchronously, so the new mode is stored before the
                            // restart notice appears.
                            prefsEditor.commit();
                            showTestModeDialog();
                        } else if (switchModel.equals("test")) {
                            setActionInfo("进入正式模式");
                            getMapzoneApplication().setBaseUrl("official");
                            prefsEditor.putString("SWITCHMODEL", "official");
                            appNameView.setText(R.string.about_version);
                            prefsEditor.commit();
                        }
                        // The tap history is cleared so the next switch needs seven fresh taps.
                        clickTimes = new long[7];
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 测试模式提示框
     */
    private void showTestModeDialog() {
        // The dialog is not cancelable, so it can only be closed with its button.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("已切换到测试模式，会自动到测试服务器获取最新测试版本，此功能需要重启程序后才可生效。")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        reportMessage("关于界面初始化");
        setContentView(R.layout.activity_mapzone_about);
        setTitle("关于");
        initViews();
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    public MapzoneApplication getMapzoneApplication() {
        return ((MapzoneApplication) this.getApplication());
    }


}
