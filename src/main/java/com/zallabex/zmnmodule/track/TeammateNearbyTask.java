/*
 * Fetches teammates near the cached location and draws them as markers on the map's teammate
 * overlay; tapping a marker opens a teammate popup. start posts this runnable to the handler after
 * one second, throttled by elapsed seconds. run checks the visibility setting, user, token,
 * location and network, then queries a radius of "5000". The network callback posts the result to
 * the handler, which parses it into TeammateBeans on the handler's thread and passes them to
 * showTeammates. The singleton keeps the Context and MapControl captured at its first
 * construction.
 */
package com.zallabex.zmnmodule.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.bean.TeammateBean;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TeammatePopup;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import app.map.overlay.TeammateOverlay;

import app.ui.listener.OverlayListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TeammateNearbyTask implements Runnable {
    private static TeammateNearbyTask instance;
    /**
     * Wall-clock milliseconds of the last start that scheduled a run; 0 lets the first start
     * through.
     */
    private long lastRequestTime = 0;

    /**
     * Removes the overlay and any pending scheduled run; a query already sent is not cancelled, so
     * its response can still reach the handler and draw markers.
     */
    public void stop() {
        mapControl.getGeoMap().removeTeammateOverlay();
        handler.removeCallbacks(this);
    }

    /**
     * Runs on the handler's thread, that is, the thread that created this instance, and never
     * reposts itself, so each start yields at most one query.
     */
    @Override
    public void run() {
        AppSettings settings = AppSettings.getInstance();
        boolean isShowTeammate = settings.getBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        // With the setting off, any overlay on screen is removed and the map redrawn, and no query
        // is made.
        if (!isShowTeammate) {
            mapControl.getGeoMap().removeTeammateOverlay();
            mapControl.refresh();
            return;
        }

        XhUser user = UserSession.getInstance().getUser();
        if (user == null) {
            return;
        }
        String userId = user.getUser_id();
        String userToken = UserSession.getInstance().getToken();
        // A missing token starts a login and ends this run; nothing here retries once the login
        // finishes.
        if (TextUtils.isEmpty(userToken)) {
            LoginManager upsUtil = new LoginManager();
            upsUtil.login();
            return;
        }

        double lat = LocationCache.getInstance().getLatitude();
        double lon = LocationCache.getInstance().getLongitude();
        // No fix is assumed only when both coordinates are at most 0. Latitude 0 and longitude 0
        // send message 3 and show the dialog, while latitude -1 and longitude 5 proceed with the
        // query.
        if (lat <= 0 && lon <= 0) {
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);
            return;
        }

        if (NetworkUtils.getInstance().isOfflineOrNotLogin(context)) {
            return;
        }

        String radius = "5000";
        // Existing markers are emptied before the query, so a failed query leaves the overlay's
        // marker list empty rather than stale.
        if (mapControl.getGeoMap().getTeammateOverlay() != null && mapControl.getGeoMap().getTeammateOverlay().markers != null) {
            mapControl.getGeoMap().getTeammateOverlay().markers.clear();
        }
        // Both paths run on a network thread and only post a message, leaving parsing and drawing
        // to the handler; the status code is ignored, so any response body is treated as data.
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(String code, String content) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的附近队友获取成功：" + content);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = content;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String failureTxt) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的附近队友获取失败，服务器返回错误：" + failureTxt);
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onActionResponse(String result) throws IOException {

            }
        };
        ServiceLocator.getInstance().getRequestor().queryNearbyMembers(userToken, userId, lat + "", lon + "", radius, callback);
    }

    /**
     * Message 0 parses the body as a JSON array of TeammateBean. An empty body or one that fails
     * to parse is silently dropped, message 1 has no case and is ignored, and message 3 shows the
     * no-location dialog.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String content = (String) msg.obj;
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONArray array = JSON.parseArray(content);
                            // An empty array skips showTeammates, so the map is not redrawn.
                            if (array.size() > 0) {
                                List<TeammateBean> beans = new ArrayList<>();
                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    TeammateBean teammateBean = JSON.toJavaObject(jsonObject, TeammateBean.class);
                                    beans.add(teammateBean);
                                }
                                showTeammates(beans);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 3:
                    DialogHelper.showDefaultTitleMessage(context,"没有获取到您的位置信息，请先定位后再查找周围队友哦！");
                    break;
            }
        }
    };

    /**
     * The Context is captured only by the first call; contexts passed later are ignored.
     */
    public static TeammateNearbyTask getInstance(Context context) {
        if (instance == null) {
            instance = new TeammateNearbyTask(context);
        }
        return instance;
    }


    private Context context;
    private MapControl mapControl;

    private TeammateNearbyTask(Context context) {
        this.context = context;
        // The MapControl is read once here and reused for the singleton's lifetime.
        this.mapControl = MapzoneApplication.getInstance().getMapControl();
    }

    /**
     * Schedules one run only when more than Constants.logLevel seconds have passed since the last
     * scheduled one. For example, with a value of 10, a start 5 seconds after the previous one is
     * ignored.
     */
    public void start() {
        long diffTime = (System.currentTimeMillis() - lastRequestTime) / 1000;
        if (diffTime > Constants.logLevel) {
            lastRequestTime = System.currentTimeMillis();
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Asks the map to create the teammate overlay, adds one marker per bean from its longitude,
     * latitude, phone and real name, and installs a click listener. The listener passes the
     * clicked marker's name field to a new TeammatePopup's queryTeammate; the map is refreshed at
     * the end.
     */
    private void showTeammates(List<TeammateBean> teammateBeans) {

        mapControl.getGeoMap().createTeammateOverlay();

        TeammateOverlay overlay = mapControl.getGeoMap().getTeammateOverlay();
        if (overlay != null) {
            for (TeammateBean teammate : teammateBeans) {
                TeammateOverlay.TeammateMarker marker = new TeammateOverlay.TeammateMarker(teammate.getUser_lon(), teammate.getUser_lat(), teammate.getUser_tel(), teammate.getReal_name());
                overlay.addMarker(marker);
            }
            overlay.setListener(new OverlayListener() {
                @Override
                public void onMarkerClick(List<TeammateOverlay.TeammateMarker> markers, int pos) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "markers 个数：" + markers.size() + " , pos: " + pos);
                    if (markers.size() >= pos) {
                        String tel = markers.get(pos).name;
                        TeammatePopup popup = new TeammatePopup(context);
                        popup.queryTeammate(tel, true);
                        popup.setRequesting(true);
                    }
                }
            });
        }
        mapControl.refresh();
    }
}
