/*
 * Runs the on-screen track recording panel and the upload flow that follows when a track stops.
 * startTiming shows the panel and starts a one-second Timer. Each tick posts message 1 to
 * timerHandler, which redraws the elapsed time and the distance. stopTracking and stopTrackingAt
 * stop the timer, hide the panel and clear the open-track flag. After a one-second delay they look
 * up the track record, delete tracks shorter than the report interval and set the record's commit
 * state to -1. When online, they log in if needed and pass through uploadTrack, which
 * reverse-geocodes the track centre into placeName, then submitTrack. The shared fields uploadBean
 * and placeName carry data between these stages, and most exits dismiss the loading dialog and
 * call finishListener when it is set.
 */
package com.zallabex.zmnmodule.eventmap;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.HttpClient;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.track.TrackUploader2;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;
import com.zallabex.zmnmodule.track.ServerUrls;

import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecord;
import app.track.TrackRecorder;
import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrackRecordPanel {

    /**
     * Background timer that fires once per second. startTiming cancels it and replaces it, and
     * resetTrackPanel cancels it.
     */
    private Timer trackTimer;
    /**
     * Epoch milliseconds that the displayed duration counts from. startTiming sets it to either
     * the current time or the track's recorded begin time.
     */
    private long startTime;

    /**
     * Set by the delayed task in the stop methods. discardShortTrack and the login callbacks read
     * it later, so they depend on that lookup having run first.
     */
    private TrackRecord uploadBean = null;
    /**
     * Address text chosen by uploadTrack before submitTrack runs. Both submitTrack callbacks read
     * it when they fire and write it to the track table's placeName column.
     */
    private String placeName = "";
    private Chronometer durationView;
    private LinearLayout trackPanel;
    private View trackBar;
    private ImageView startIcon;
    private TextView addressView;
    private XHMainActivity activity;
    /**
     * Null whenever no dialog is shown. showLoading creates one only when this is null, so
     * repeated calls never stack dialogs.
     */
    private LoadingDialog loadingDialog;
    public interface TrackFinishListener {
        void onFinished();
    }

    /**
     * Optional callback. Every call site checks it for null before calling it.
     */
    public TrackFinishListener finishListener;

    /**
     * Receives message 1 from the Timer thread, so the view updates run in the handler's
     * handleMessage_try rather than on the Timer thread.
     */
    @SuppressLint("HandlerLeak")
    private SafeHandler timerHandler;

    /**
     * Only stores the views and builds the handler. Nothing is drawn and no timer runs until
     * startTiming is called.
     */
    @SuppressLint("HandlerLeak")
    public TrackRecordPanel(XHMainActivity activity, Chronometer durationView,
                            LinearLayout trackPanel, View trackBar,
                            ImageView startIcon, TextView addressView) {
        this.durationView = durationView;
        this.trackPanel = trackPanel;
        this.trackBar = trackBar;
        this.startIcon = startIcon;
        this.addressView = addressView;
        this.activity = activity;

        timerHandler = new SafeHandler(activity) {
            @Override
            public void handleMessage_try(Message msg) throws Exception {
                setActionInfo("刷新轨迹通知栏");
                // An interval of 2 is what stopTrackingAt sets. Once it is 2, ticks redraw
                // nothing.
                int mInterval = TrackManager.getInstance().getInterval();

                if (TrackRecordPanel.this.trackPanel != null && mInterval != 2) {
                    // On the map event page, ticks are ignored and the views keep their last
                    // values.
                    if (activity.isMapEventPage()) {
                        return;
                    }

                    if (TrackRecordPanel.this.trackPanel.getVisibility() == View.VISIBLE) {
                        long endTime = System.currentTimeMillis();
                        // For example, if startTime is 65000 ms in the past, duration is 65000 and
                        // the view shows 00:01:05.
                        long duration = endTime - startTime;
                        TrackRecordPanel.this.durationView.setText(formatDuration(duration)); // 自绘时间到计时视图

                        // The distance text comes from the recorder singleton and is shown in
                        // addressView, not in the duration view.
                        String distance = TrackRecorder.getInstance().getDistanceText();
                        TrackRecordPanel.this.addressView.setText(distance);
                    }
                }
            }
        };
    }

    /**
     * Clears the field after dismissing so that a later showLoading can create a fresh dialog.
     */
    private void dismissLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    private void showLoading() {
        if (this.loadingDialog == null && this.activity != null) {
            this.loadingDialog = new LoadingDialog(this.activity, "等待...", R.anim.frame);
            this.loadingDialog.show();
        }
    }

    /**
     * Returns the phone saved under last_login_phone in the "user_info" preferences when an
     * activity is held, or the LoginSet user when it is not. It falls back to "noLogin" when the
     * saved value is empty. Exceptions are swallowed and the value reached so far is returned.
     * stopTracking uses the result as the owner key in findTrack.
     */
    public String getLoginPhone() {
        String phone = "noLogin";
        try {
            if (activity != null) {
                SharedPreferences preferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                if (preferences != null) {
                    String last_login_phone = preferences.getString("last_login_phone", "");
                    if (!TextUtils.isEmpty(last_login_phone)) {
                        phone = last_login_phone;
                    }
                }
            } else {
                phone = LoginSet.userLogin.getUser();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phone;
    }
    /**
     * Drops the view and activity references and any pending tick messages. The timer task checks
     * timerHandler for null, so ticks after this post nothing. stopTracking and stopTrackingAt
     * call timerHandler directly and so must run before this.
     */
    public void release() {
        durationView = null;
        trackPanel = null;
        startIcon = null;
        addressView = null;
        activity = null;

        if (timerHandler != null) {
            timerHandler.removeMessages(1);
            timerHandler = null;
        }
    }

    /**
     * Requires trackPanel, trackBar and startIcon to be non-null. When the interval is not 2,
     * TrackRecorder.currentTrack must also exist.
     */
    public void startTiming() {
        // Cancels any running timer first, so that calling startTiming twice never leaves two
        // timers posting ticks.
        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer = null;
        }

        startTime = System.currentTimeMillis();
        // Unless the interval is 2, the clock counts from the track's begin time, parsed as
        // yyyyMMddHHmmss. A track that began five minutes earlier therefore shows 00:05:00 on its
        // first tick, not 00:00:01.
        if (TrackManager.getInstance().getInterval() != 2) {
            startTime = TrackUploader2.parseTimeMillis(TrackRecorder.getInstance().currentTrack.getBeginTime(), "yyyyMMddHHmmss");
        }

        if (trackPanel.getVisibility() != View.VISIBLE) {
            trackPanel.setVisibility(View.VISIBLE);
            trackBar.setVisibility(View.VISIBLE);
            startIcon.setVisibility(View.GONE);
        }

        trackTimer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms.
        trackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timerHandler != null)
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
    }

    /**
     * Stops the timer at once. The view changes are posted to trackPanel's queue, so this can be
     * called from any thread, and the fields are checked again inside the runnable because release
     * may have cleared them by then.
     */
    public void resetTrackPanel() {
        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer = null;
        }
        if (trackPanel != null) {
            trackPanel.post(new Runnable() {
                @Override
                public void run() {
                    if (durationView != null) {
                        durationView.setText("0");
                    }
                    if (addressView != null) {
                        addressView.setText("0");
                    }
                    if (trackPanel != null) {
                        trackPanel.setVisibility(View.GONE);
                        trackBar.setVisibility(View.GONE);
                    }
                    if (startIcon != null) {
                        startIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds hours from whole hours and minutes and seconds from remainders. For example, 3725000
     * ms gives hour 1, minutes 125000/60000 = 2 and seconds 5000/1000 = 5, which prints as
     * "01:02:05". Hours have no upper bound, so 100 hours prints as "100:00:00".
     */
    public String formatDuration(long t) {
        StringBuffer sb = new StringBuffer();
        int hour = (int) Math.floor(t / 1000 / 60 / 60);
        long min = t % (1000 * 60 * 60) / (1000 * 60);
        long sec = t % (1000 * 60) / 1000;
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour);
        sb.append(":");
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min);
        sb.append(":");
        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }

    /**
     * Returns true only after it has deleted the track and cleared the track tag. It reads
     * uploadBean, so a null record throws inside the try and the method returns false. A start
     * time that fails to parse also returns false, and the track is kept.
     */
    private boolean discardShortTrack(String createTime) {
        try {
            // 根据时间来出来巡护，不生成轨迹数据
            String startTime = uploadBean.getStartTime();
            if (startTime != null && com.zallabex.zmnmodule.common.TimeValidator.isValid(startTime)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                long startTimeL = simpleDateFormat.parse(startTime).getTime();
                long nowTime = new Date().getTime();

                long duration = nowTime - startTimeL;

                // The threshold is the report interval plus one second. For example, with
                // reportIntervalSec at 30, any track shorter than 31000 ms is discarded.
                if (duration < Constants.reportIntervalSec * 1000 + 1000) {

                    // 删除过短的轨迹并清除轨迹标记
                    TrackManager.getInstance().getDatabase().deleteTrack(createTime);
                    TrackManager.getInstance().setTrackTag("");

                    // Splits the interval into minutes and seconds for the message. 150 gives "2
                    // minutes 30 seconds" and 120 gives "2 minutes". An interval of exactly 60 is
                    // not above 60, so it is shown as 60 seconds.
                    if (Constants.reportIntervalSec > 60) {//大于1分钟
                        int cc = Constants.reportIntervalSec / 60;
                        if (cc * 60 < Constants.reportIntervalSec) {//不能整除时
                            int iN = Constants.reportIntervalSec - cc * 60;
                            DialogHelper.showMessage(activity, "巡护时长小于" + cc + "分钟" + iN + "秒，不计入轨迹");
                        } else {
                            DialogHelper.showMessage(activity, "巡护时长小于" + cc + "分钟，不计入轨迹");
                        }
                    } else {
                        DialogHelper.showMessage(activity, "巡护时长小于" + Constants.reportIntervalSec + "秒，不计入轨迹");
                    }

                    TimeStamper stamper = TimeStamper.getInstance();
                    String timestamp = stamper.formatTimestamp();
                    String outStr = "deleteInvalidTrack " + " 该轨迹时长以及距离过小，不做记录。  " + "被删除轨迹信息：" +
                            "time:" + uploadBean.getCreateTime() + ",距离：" + uploadBean.getDistance() + ",时长：" + uploadBean.getDuration();
                    RunLogger.log(timestamp + outStr);

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the loading dialog first so it covers the one-second delay. The lookup and upload run
     * only if addressView is still set; otherwise only the reset, the map status change and the
     * flag change happen. Every exit of the delayed task either calls finishListener itself or
     * hands off to uploadTrack, whose submitTrack callbacks call it.
     */
    public void stopTracking() {
        showLoading();
        timerHandler.removeMessages(1);
        resetTrackPanel();
        if (activity != null) {
            activity.getMapControl().setTrackStatus(false);
            MapzoneApplication.getInstance().getMapControl().refresh();
        }
        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);

        if(addressView!=null){
            addressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("closeTrackService", "closeTrackService4");
                    // The track tag holds the create time that is the current track's key in the
                    // database.
                    String trackCreateTime = TrackManager.getInstance().getTrackTag();
                    RunLogger.log("closeTrack:trackCreateTime->" + trackCreateTime);
                    String loginPhone = getLoginPhone();
                    RunLogger.log("closeTrack:trackCreateTime->" + loginPhone);
                    // 查询当前轨迹
                    uploadBean = TrackManager.getInstance().getDatabase().findTrack(loginPhone, trackCreateTime);
                    if (uploadBean != null) {
                        RunLogger.log("closeTrack uploadBean != null");
                        TimeStamper stamper = TimeStamper.getInstance();
                        String timestamp = stamper.formatTimestamp();
                        String strStartTime = uploadBean.getStartTime();
                        String strEndTime = uploadBean.getEndTime();
                        String strCreateTime = uploadBean.getCreateTime();
                        String outStr = "closeTrack 正常結束轨迹1 " + "StartTime：" + strStartTime + "   EndTime：" + strEndTime + "   CreateTime" + strCreateTime;
                        RunLogger.log(timestamp + outStr);
                        Log.e("postDelayed", "StartTime：" + strStartTime + "   EndTime：" + strEndTime);
                        // The record's own create time overrides the tag when it is present.
                        if (!TextUtils.isEmpty(uploadBean.getCreateTime())) {
                            trackCreateTime = uploadBean.getCreateTime();
                        }

                        // 提交状态为0时不上传轨迹
                        if (uploadBean.getCommitState() == 0) {
                            RunLogger.log("uploadTrack：巡护卡巡护未进行同步不进行轨迹上传");
                            dismissLoading();
                            if (finishListener != null) {
                                finishListener.onFinished();
                            }
                            return;
                        }
                    } else {
                        RunLogger.log("closeTrack uploadBean = null");
                    }

                    // With no key at all, nothing can be found or uploaded, so the flow reports an
                    // upload failure and ends.
                    if (TextUtils.isEmpty(trackCreateTime)) {
                        dismissLoading();
                        DialogHelper.showMessage(activity, "上传失败");
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }
                        return;
                    }
                    if (discardShortTrack(trackCreateTime)) {
                        dismissLoading();
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }
                        return;
                    }

                    final List<TrackPoint> points = TrackManager.getInstance().getDatabase().getTrackPoints(trackCreateTime);
                    // The state becomes -1 before the network check. A track stopped while offline
                    // therefore stays at -1 in the database, and only a successful submitTrack
                    // changes it to 1.
                    TrackManager.getInstance().getDatabase().updateCommitState(trackCreateTime, -1);
                    // The app counts as offline if any one of the three checks says so. In that
                    // case the tag is cleared and the flow ends, leaving the points stored
                    // locally.
                    if (NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.NETWORK_NO || !NetworkUtils.isNetworkAvailable() || !NetworkMonitor.getInstance().isConnected()) {
                        TrackManager.getInstance().setTrackTag("");

                        dismissLoading();
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }
                    } else {
                        // Even when online, a missing record means there is nothing to send, so
                        // the flow ends here.
                        if (uploadBean == null) {
                            dismissLoading();
                            if (finishListener != null) {
                                finishListener.onFinished();
                            }
                            return;
                        }
                        // With no session token, it logs in first and uploads from the callback.
                        // That callback uploads whatever the result code is.
                        if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                            LoginManager loginManager = new LoginManager();
                            // Copies the key into a variable the anonymous callback can capture,
                            // because trackCreateTime is reassigned above.
                            String finalTrackCreateTime = trackCreateTime;
                            loginManager.setCallback(new LoginManager.LoginCallback() {
                                @Override
                                public void onLoginResult(int code, String result) {
                                    TimeStamper stamper = TimeStamper.getInstance();
                                    String timestamp = stamper.formatTimestamp();
                                    String strStartTime = uploadBean.getStartTime();
                                    String strEndTime = uploadBean.getEndTime();
                                    String strCreateTime = uploadBean.getCreateTime();
                                    String outStr = "closeTrack 正常結束轨迹2 " + "StartTime：" + strStartTime + "   EndTime：" + strEndTime + "   CreateTime" + strCreateTime;
                                    RunLogger.log(timestamp + outStr);

                                    // 登录完成  继续上传
                                    uploadTrack(uploadBean, points, finalTrackCreateTime);
                                }
                            });
                            loginManager.login();
                        } else {
                            TimeStamper stamper = TimeStamper.getInstance();
                            String timestamp = stamper.formatTimestamp();
                            String strStartTime = uploadBean.getStartTime();
                            String strEndTime = uploadBean.getEndTime();
                            String strCreateTime = uploadBean.getCreateTime();
                            String outStr = "closeTrack 正常結束轨迹2 " + "StartTime：" + strStartTime + "   EndTime：" + strEndTime + "   CreateTime" + strCreateTime;
                            RunLogger.log(timestamp + outStr);
                            uploadTrack(uploadBean, points, trackCreateTime);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Stops and uploads the track with the given create time. It differs from stopTracking in
     * three ways: it sets the interval to 2, which makes later ticks skip redrawing; it uses the
     * session user's phone as the owner key; and it does not check the commit state. An empty key,
     * offline state or missing record returns without calling finishListener. The short-track and
     * failed-login paths do call it.
     */
    public void stopTrackingAt(String trackCreateTime) {
        showLoading();
        timerHandler.removeMessages(1);
        resetTrackPanel();
        if (activity != null) {
            activity.getMapControl().setTrackStatus(false);
            MapzoneApplication.getInstance().getMapControl().refresh();
        }
        AppSettings.getInstance().setBoolean("TRACKISOPEN", false);

        TrackManager.getInstance().setInterval(2);
        if(addressView!=null){
            addressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String trackCreateTime2 = trackCreateTime;
                    // The owner key comes from the logged-in session here, rather than from the
                    // saved preference that getLoginPhone reads.
                    String loginPhone = UserSession.getInstance().getUser().getUser_phone_num();
                    // 查询当前轨迹
                    uploadBean = TrackManager.getInstance().getDatabase().findTrack(loginPhone, trackCreateTime2);
                    if (uploadBean != null) {
                        if (!TextUtils.isEmpty(uploadBean.getCreateTime())) {
                            trackCreateTime2 = uploadBean.getCreateTime();
                        }
                    }

                    if (TextUtils.isEmpty(trackCreateTime2)) {
                        dismissLoading();
                        return;
                    }

                    if (discardShortTrack(trackCreateTime2)) {
                        dismissLoading();
                        if (finishListener != null) {
                            finishListener.onFinished();
                        }
                        return;
                    }

                    final List<TrackPoint> points = TrackManager.getInstance().getDatabase().getTrackPoints(trackCreateTime2);
                    TrackManager.getInstance().getDatabase().updateCommitState(trackCreateTime2, -1);
                    if (NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.NETWORK_NO || !NetworkUtils.isNetworkAvailable() || !NetworkMonitor.getInstance().isConnected()) {
                        TrackManager.getInstance().setTrackTag("");
                        dismissLoading();
                        return;
                    } else {
                        if (uploadBean == null) {
                            dismissLoading();
                            return;
                        }

                        if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                            LoginManager loginManager = new LoginManager();
                            String finalTrackCreateTime = trackCreateTime2;
                            loginManager.setCallback(new LoginManager.LoginCallback() {
                                @Override
                                public void onLoginResult(int code, String result) {
                                    // The upload continues only if the login produced a token;
                                    // otherwise the dialog is dismissed and the flow finishes.
                                    if (!TextUtils.isEmpty(UserSession.getInstance().getToken())) {

                                        // 登录完成  继续上传
                                        uploadTrack(uploadBean, points, finalTrackCreateTime);
                                    } else {
                                        dismissLoading();
                                        if (finishListener != null) {
                                            finishListener.onFinished();
                                        }
                                    }
                                }
                            });
                            loginManager.login();
                        } else {
                            uploadTrack(uploadBean, points, trackCreateTime2);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Resolves a place name for the track, stores it in placeName and on the record, then calls
     * submitTrack once. The centre is computed from every recorded GeoPoint of createTime, in the
     * first point's coordinate system. With no points, the name is empty.
     */
    private void uploadTrack(final TrackRecord bid, final List<TrackPoint> points, final String createTime) {
        // 根据中心点反查位置
        GeoPoint centerPoint = null;
        List<GeoPoint> geoPoints = TrackRecorder.getInstance().getPointsOf(createTime);

        if (geoPoints.size() > 0) {
            CoordinateSystem coordinateSystem = geoPoints.get(0).getCoordinateSystem();
            CoordinateList coordinateList = new CoordinateList(coordinateSystem);
            coordinateList.addPoints(geoPoints);
            centerPoint = coordinateList.calculate().getCenterPoint();
        }

        if (centerPoint != null) {
            double lon = centerPoint.getLongitude();
            double lat = centerPoint.getLatitude();

            // A longitude or latitude of exactly 0 or -1 is treated as an invalid centre. A fixed
            // label is stored and the geocoder is skipped.
            if (lon == 0 || lon == -1 || lat == 0 || lat == -1) {
                placeName = "中心点异常";
                bid.setPlaceName(placeName);
                submitTrack(bid, points, createTime);
                return;
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                placeName = "没有网络";
                bid.setPlaceName(placeName);
                submitTrack(bid, points, createTime);
            } else {
                // For example, lon 116.4 and lat 39.9 give 'lon':116.4,'lat':39.9,'ver':1. This is
                // wrapped in braces and appended to the query without encoding.
                String postStr = "'lon':" + lon + "," + "'lat':" + lat + "," + "'ver':1";
                // The geocoder key is read from the stored preference TIANDITU_TOKEN_KEY.
                String mapKey = AppSettings.getInstance().getPreferenceString("TIANDITU_TOKEN_KEY");
                if (TextUtils.isEmpty(mapKey)) {
                    mapKey = "YOUR_TIANDITU_KEY";
                }
                String url = ServerUrls.geocoderUrl + "?postStr={" + postStr + "}&type=geocode&tk=" + mapKey;
                HttpClient.getInstance().fetchHtml(url, new HttpCallback() {
                    @Override
                    public void onResponse(String header, String body) {
                        placeName = "";
                        // The address is used only when the header is "200", status is "0" and
                        // result.formatted_address is non-empty. It is also cached in
                        // LocationCache. Any other success response leaves the name empty.
                        if (header.equals("200")) {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject jsonObject = JSON.parseObject(body);
                                if (jsonObject.containsKey("status")) {
                                    String status = (String) jsonObject.get("status");
                                    if (status.equals("0")) {
                                        if (jsonObject.containsKey("result")) {
                                            JSONObject resultObj = (JSONObject) jsonObject.get("result");
                                            if (resultObj.containsKey("formatted_address")) {
                                                String formatted_address = (String) resultObj.get("formatted_address");
                                                if (!TextUtils.isEmpty(formatted_address)) {
                                                    placeName = formatted_address;
                                                    LocationCache.getInstance().setAddress(placeName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Error bodies are matched against known service messages to store a
                            // diagnostic label as the place name. An unmatched body leaves it
                            // empty.
                            if (!TextUtils.isEmpty(body)) {
                                if (body.contains("非法Key") || body.contains("{请到API控制台重新申请Key")) {
                                    placeName = "未获取有效位置,请检查天地图秘钥配置";
                                } else if (body.contains("no Route matched with those values")) {
                                    placeName = "未获取有效位置,天地图接口路径不对";
                                } else if (body.contains("IP不匹配")) {
                                    placeName = "未获取有效位置,请检查天地图控制台配置的ip白名单";
                                } else if (body.contains("权限类型错误")) {
                                    placeName = "未获取有效位置,请使用浏览器端访问";
                                }
                            }
                        }
                        bid.setPlaceName(placeName);
                        submitTrack(bid, points, createTime);
                    }

                    @Override
                    public void onFailure(String reason) {
                        // A failed request still submits the track, with an empty place name.
                        placeName = "";
                        bid.setPlaceName(placeName);
                        submitTrack(bid, points, createTime);
                    }

                    @Override
                    public void onActionResponse(String response) throws IOException {
                    }
                });
            }
        } else {
            placeName = "";
            bid.setPlaceName(placeName);
            submitTrack(bid, points, createTime);
        }
    }

    /**
     * Sends the record and its points through the storage service. Both the success and failure
     * callbacks save placeName to the row, clear the track tag and the cached TRACKCREATETIME,
     * reset the recorder, dismiss the dialog and notify finishListener. They differ only in the
     * commit state they write and the toast they show.
     */
    private void submitTrack(TrackRecord bid, List<TrackPoint> points, String createTime) {
        ServiceLocator.getInstance().getStorage().uploadTrackV2(bid, points, new HttpCallback() {
            @Override
            public void onResponse(String header, String body) {
                RunLogger.log("TrackStartAndEnd onActionResponse");
                TimeStamper stamper = TimeStamper.getInstance();
                String timestamp = stamper.formatTimestamp();
                String outStr = "上传轨迹结果：" + body;
                RunLogger.log(timestamp + outStr);

                if (activity != null) {
                    DialogHelper.showLongToast(activity, "轨迹上传成功");
                    activity.setTrackRecording(false);
                }
                timestamp = TimeStamper.getInstance().formatTimestamp();
                outStr = "轨迹上传成功";
                RunLogger.log(timestamp + outStr);

                TrackDataBase db = TrackManager.getInstance().getDatabase();
                if (db != null) {
                    // A commit state of 1 is written only here, after the server has responded.
                    db.updateCommitState(createTime, 1);
                    ContentValues values = new ContentValues();
                    values.put("placeName", placeName);
                    db.updateTable("track", values, " track_create_time = ?", new String[]{createTime});
                }

                TrackManager.getInstance().setTrackTag("");
                AppSettings.getInstance().setString("TRACKCREATETIME", "");
                TrackRecorder.getInstance().resetTrack();

                dismissLoading();
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }

            @Override
            public void onFailure(String reason) {
                if (activity != null) {
                    activity.setTrackRecording(false);
                }

                TimeStamper stamper = TimeStamper.getInstance();
                String timestamp = stamper.formatTimestamp();
                String outStr = "轨迹上传失败，服务器返回：" + reason;
                RunLogger.log(timestamp + outStr);

                // Sets the state back to -1 and keeps the local row and points, so the stored
                // track records that its upload did not complete.
                TrackManager.getInstance().getDatabase().updateCommitState(createTime, -1);

                // 离线保存地址位置描述
                TrackDataBase db = TrackManager.getInstance().getDatabase();
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("placeName", placeName);
                    db.updateTable("track", values, " track_create_time = ?", new String[]{createTime});
                }

                TrackManager.getInstance().setTrackTag("");
                AppSettings.getInstance().setString("TRACKCREATETIME", "");//删除缓存的轨迹ID
                TrackRecorder.getInstance().resetTrack();
                dismissLoading();
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }

            @Override
            public void onActionResponse(String response) throws IOException {
                // This callback only logs, closes the dialog and notifies. It does not change the
                // database or clear any cached ids.
                RunLogger.log("TrackStartAndEnd onActionResponse");
                dismissLoading();
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }
        });
    }

}
