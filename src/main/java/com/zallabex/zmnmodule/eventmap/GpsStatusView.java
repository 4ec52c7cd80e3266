/*
 * Drives a GPS status strip of four views: a bar icon with its level number, an accuracy label,
 * and a status line. Status codes arrive as SignalLevel events through EventBus on the main
 * thread, or directly from init, and choose the status wording and colour. An accuracy update
 * shows the metres and, while no real level is stored, estimates a bar level from them. The stored
 * signalLevel and accuracy are shared: updateSignal with source 100 draws without storing, and
 * accuracyColor reads the last accuracy for GPS-fix codes.
 */
package com.zallabex.zmnmodule.eventmap;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.gpsstatus.SignalLevel;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpsStatusView {

    public enum SignalColor {RED, YELLOW, BLUE}

    /**
     * Last level stored by a non-estimate updateSignal call; 0 means none is stored, which lets
     * setAccuracy estimate.
     */
    private int signalLevel = 0;
    private ImageView signalIcon;
    private TextView levelText;
    private TextView accuracyText;
    private TextView statusText;

    private XHMainActivity activity;

    /**
     * Code of the last event handled while the screen was on; -1 until one is handled.
     */
    private int lastEventCode = -1;

    public GpsStatusView(XHMainActivity activity, ImageView signalIcon, TextView levelText, TextView accuracyText, TextView statusText) {
        this.activity = activity;
        this.signalIcon = signalIcon;
        this.levelText = levelText;
        this.accuracyText = accuracyText;
        this.statusText = statusText;
        AppSettings.getInstance().setBoolean("startlocationbynetwork", true);
        // Events then reach updateGpsMessage on the main thread through its @Subscribe annotation.
        EventBus.getDefault().register(this);
        // init runs after the views are stored because it writes to all of them.
        init();
    }

    private void init() {
        // Resets to level 0 and a dash for accuracy; with accuracy -1 no level estimate is made.
        updateSignal(0, 0);
        setAccuracy(-1);

        // 1: GPS未开启；21: 正在搜索GPS信号
        if (!isGpsEnabled(activity)) {
            updateGpsMessage(new SignalLevel(1));
        } else {
            updateGpsMessage(new SignalLevel(21));
        }
    }

    /**
     * Blue up to 10 m, yellow above 10 up to 50 m, red above 50 m. The unset value -1 also counts
     * as blue, so code 22 before any fix shows blue.
     */
    private int accuracyColor() {
        if (accuracy <= 10)
            return colorOf(SignalColor.BLUE);
        else if (accuracy > 10 && accuracy <= 50)
            return colorOf(SignalColor.YELLOW);
        else
            return colorOf(SignalColor.RED);
    }

    private int accuracy;

    public void setAccuracy(int accuracy) {
        // Clamping first means a value such as 800 both displays as 500 m and takes the
        // weak-signal branch below.
        if (accuracy > 500) {
            accuracy = 500;
        }
        this.accuracy = accuracy;
        // -1 marks no known accuracy; it is shown as a dash and skips the estimate.
        if (accuracy == -1) {
            if (accuracyText != null)
                accuracyText.setText("精度 -m");
        } else {
            if (accuracyText != null)
                accuracyText.setText(("精度" + accuracy + "m"));
        }

        // Estimated levels are drawn with source 100, which keeps signalLevel at 0, so every later
        // known accuracy update re-estimates. For example, 120 m gives level 3, and 800 m is capped to
        // 500 m, which gives level 1.
        if (signalLevel == 0 && accuracy != -1)//如果gps信号是0的话，那么就根据定位精度来估算gps信号情况
        {
            //当精度为500时，gps信号为弱信号
            if (accuracy == 500) {
                updateSignal(100, 1);
            } else if (accuracy < 50) {
                updateSignal(100, 5);
            } else if (accuracy < 100) {
                updateSignal(100, 4);
            } else if (accuracy < 200) {
                updateSignal(100, 3);
            } else if (accuracy < 500) {
                updateSignal(100, 2);
            }

        }

    }


    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;
        // Below API 20 the screen is always treated as on, because isInteractive is only read from
        // that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { // 如果 API level 是大于等于 20 的
            isScreenOn = pm.isInteractive();
        }
        return isScreenOn;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateGpsMessage(SignalLevel signalLevel) {
        int eventCode = signalLevel.value;
        // Logging comes before the screen check, so every event is logged. With the screen off,
        // the method returns before both the switch and the lastEventCode update.
        Log.e("GPS状态 eventCode", "lastEventCode:  " + lastEventCode + " , eventCode: " + eventCode);
        //判断屏幕是否熄灭，直接返回
        if (!isScreenOn()) return;

        // A code without a case leaves the status text and colour unchanged, yet it still becomes
        // lastEventCode.
        switch (signalLevel.value) {
            case 1:
                statusText.setText("GPS未开启，请开启定位服务");
                statusText.setTextColor(colorOf(SignalColor.RED));
                break;
            // Codes 22 and 34 are the only ones coloured by accuracy; every other listed code is
            // red.
            case 22:
                statusText.setText("正在使用GPS定位");
                statusText.setTextColor(accuracyColor());
                break;
            case 21:
                statusText.setText("正在搜索GPS信号");
                statusText.setTextColor(colorOf(SignalColor.RED));
                break;
            case 31:
                statusText.setText("网络定位，不记入轨迹");
                statusText.setTextColor(colorOf(SignalColor.RED));
                break;
            case 23:
                statusText.setText("正在使用网络定位");
                statusText.setTextColor(colorOf(SignalColor.RED));
                break;
            case 32:
                statusText.setText("轨迹不记录，GPS精度太低");
                statusText.setTextColor(colorOf(SignalColor.RED));
                break;
            case 34:
                statusText.setText("正在使用GPS定位，轨迹正常记录");
                statusText.setTextColor(accuracyColor());
                break;
        }

        lastEventCode = eventCode;
    }

    public void updateSignal(int from, int level) {
        // Source 100 marks an estimate from setAccuracy: it is drawn but not stored, so
        // signalLevel keeps its value.
        if (from != 100) {
            signalLevel = level;
        }
        levelText.setText(String.valueOf(level));
        // Icons step from wifi_1 to wifi_5, and levels 3 and 4 share wifi_4. Any level above 4 or
        // below 0 falls to wifi_5, and only level 0 gets the grey number colour.
        if (level == 0) {
            signalIcon.setImageResource(R.drawable.wifi_1);
            levelText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_ddd));
        } else if (level == 1) {
            signalIcon.setImageResource(R.drawable.wifi_2);
            levelText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else if (level == 2) {
            signalIcon.setImageResource(R.drawable.wifi_3);
            levelText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else if (level == 3 || level == 4) {
            signalIcon.setImageResource(R.drawable.wifi_4);
            levelText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        } else {
            signalIcon.setImageResource(R.drawable.wifi_5);
            levelText.setTextColor(activity.getResources().getColor(R.color.gps_satellite_count_3C93FC));
        }

    }


    private int colorOf(SignalColor color) {
        // Every enum case overwrites this start value, and the resource id is turned into a colour
        // int on return.
        int c = R.color.gps_blue;
        switch (color) {
            case RED:
                c = R.color.red;
                break;
            case YELLOW:
                c = R.color.gold;
                break;
            case BLUE:
                c = R.color.gps_blue;
                break;
        }
        return activity.getResources().getColor(c);
    }

    /**
     * Reports only whether the GPS provider is enabled, not whether it has a fix; init uses it to
     * choose code 1 or 21.
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Stays -1 until updateGpsMessage runs with the screen on; init already sends 1 or 21.
     */
    public int getLastEventCode() {
        return lastEventCode;
    }
}
