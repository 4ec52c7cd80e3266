/*
 * Listens for location updates and uploads pending track points of the current day to the server,
 * at most 50 per upload. When none are pending it sends the last track point re-stamped with the
 * current time instead. onLocationChanged is the entry point and checks the in-flight flag,
 * network and login state. uploadRealTimeLocation then applies the interval setting and a time
 * throttle, builds the JSON, sends it through ServiceLocator and, on code "0", marks the sent
 * points committed in the track database. register and unregister attach the singleton to
 * MapzoneApplication's location listeners.
 */
package com.zallabex.zmnmodule.track;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.LocationCallback;

import com.alibaba.fastjson.JSON;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.bean.PositionBean;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;

import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationUploader implements LocationCallback {
    private static LocationUploader instance;
    /**
     * Set just before sending and cleared in both callback paths; while true, onLocationChanged
     * skips new attempts so two uploads never overlap.
     */
    private boolean uploading = false;

    /**
     * Selects rows whose track_create_time starts with the first eight characters of the time
     * source's current time and whose xh_is_commited is null or not 1, limited to 50. A missing
     * database, a current time of eight characters or fewer, or a null cursor yields an empty
     * list, never null.
     */
    private List<TrackPoint> loadUndeliveredPoints(){
        RunLogger.log("getCurrentDayNotUploadPoint ");

        List<TrackPoint> trackPoints = new ArrayList<>();

        TrackDataBase db = TrackManager.getInstance().getDatabase();
        if (db == null) return trackPoints;

        String currentTime = TrackRecorder.getInstance().timeSource.getCurrentTime();
        RunLogger.log("getCurrentDayNotUploadPoint  currentTime->" + currentTime);
        if (TextUtils.isEmpty(currentTime) || currentTime.length() <= 8) return trackPoints;

        String queryTrackPointSql = "SELECT * FROM trackPoint where track_create_time  like '" + currentTime.substring(0, 8) + "%' and  (xh_is_commited is null or xh_is_commited != 1 ) limit 50;";
        RunLogger.log("getCurrentDayNotUploadPoint  queryTrackPointSql->" + queryTrackPointSql);
        Cursor cursor = db.rawQuery(queryTrackPointSql, null);

        if (cursor == null) return trackPoints;
        while (cursor.moveToNext()) {
            TrackPoint trackPoint = db.readPoint(cursor);
            trackPoints.add(trackPoint);
        }
        if (cursor != null) {
            cursor.close();
        }
        return trackPoints;
    }
    ////////////////////////////定时上传位置/////////////////////////////////////
    private long lastUploadTime = 0;

    /**
     * Lazily creates the one shared instance on first use.
     */
    public static LocationUploader getInstance() {
        if (instance == null) {
            instance = new LocationUploader();
        }
        return instance;
    }

    public void unregister() {
        MapzoneApplication.getInstance().removeListener(this);
    }

    /**
     * Proceeds only when TrackManager's interval is 1. Attempts closer together than
     * Constants.readTimeoutSec seconds are skipped; for example, with a value of 30, a call 20000
     * ms after the previous one returns here. lastUploadTime is set before the token check, so a
     * call without a token still uses up the throttle window.
     */
    public void uploadRealTimeLocation() {

        if (TrackManager.getInstance().getInterval() != 1) {
            return;
        }
        RunLogger.log("uploadRealTimeLocation:" + Constants.readTimeoutSec);
        long lastDiff = System.currentTimeMillis() - lastUploadTime;
        if (lastDiff < Constants.readTimeoutSec * 1000) {
            return;
        }
        lastUploadTime = System.currentTimeMillis();
        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        RunLogger.log("uploadRealTimeLocation   userToken->***");

        List<TrackPoint> currentDayNotUploadPoint = loadUndeliveredPoints();

        // Nothing pending today, so the last track point is sent instead, with its time
        // overwritten by the current time in yyyyMMddHHmmss form.
        if (currentDayNotUploadPoint.size() == 0) {
            TrackPoint lastTrackLastPoint = TrackManager.getInstance().getLastTrackPoint();
            if (lastTrackLastPoint == null) {
                RunLogger.log("uploadRealTimeLocation   lastTrackLastPoint->null");
            } else {
                lastTrackLastPoint.setTime(DateUtils.formatNow("yyyyMMddHHmmss"));
                currentDayNotUploadPoint.add(lastTrackLastPoint);
            }
        }

        if (currentDayNotUploadPoint.size() == 0) {
            RunLogger.log("uploadRealTimeLocation   currentDayNotUploadPoint.size() = 0");
            return;
        }
        uploading = true;
        // Captured for the callback so exactly the points that were sent are marked, even if the
        // database changes meanwhile.
        final List<TrackPoint> realTimeLocationsTemp = currentDayNotUploadPoint;

        String positions = buildPositionJson(currentDayNotUploadPoint);

        // Elements 0 and 1 of today's totals are sent as strings, with element 1 placed before
        // element 0 in the sendUserPosition call.
        int[] todayTotals = TrackUploader.queryTodayTotals();
        String firstCount = "" + todayTotals[0];
        String secondCount = "" + todayTotals[1];

        HttpCallback realTimeLocationCallBack = new HttpCallback() {
            @Override
            public void onResponse(String code, String content) {
                Log.e("uploadRealTimeLocation", "接口实时位置上传成功: " );
                uploading = false;
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "sendUserPosition.do接口实时位置上传成功：" + content);
                // Only code "0" marks points committed; any other code leaves them uncommitted so
                // the next upload selects them again.
                if (code.equalsIgnoreCase("0")) {
                    markUploaded(realTimeLocationsTemp);
                }
            }

            @Override
            public void onFailure(String failureTxt) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "sendUserPosition.do接口实时位置上传失败" + failureTxt);
                uploading = false;
            }

            @Override
            public void onActionResponse(String result) throws IOException {

            }
        };

        ServiceLocator.getInstance()
                .getCache()
                .sendUserPosition(token, positions, secondCount, firstCount, "1", realTimeLocationCallBack);


    }

    /**
     * Updates the commit state to 1 for each point, keyed by the point's time string.
     */
    private void markUploaded(List<TrackPoint> trackPoints) {
        TrackDataBase db = TrackManager.getInstance().getDatabase();
        for (TrackPoint point : trackPoints) {
            db.updatePointCommitState(point.getTime(), 1);
        }
    }

    /**
     * Builds one PositionBean per point from its x, y and GPS time formatted as yyyyMMddHHmmss,
     * then serializes the list as a fastjson array. The ts comes from the GPS time, not from the
     * point's time field, so the re-stamped fallback point keeps its GPS timestamp; an empty list
     * gives "".
     */
    private String buildPositionJson(List<TrackPoint> trackPoints) {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口实时位置上传个数：" + trackPoints.size());
        if (trackPoints == null || trackPoints.size() == 0) return "";

        List<PositionBean> positionBeans = new ArrayList<>();

        for (TrackPoint trackPoint : trackPoints) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口实时位置上传个数：" + "x" + trackPoint.getX() + " y: " + trackPoint.getY());
            PositionBean position = new PositionBean();
            position.setX(trackPoint.getX());
            position.setY(trackPoint.getY());
            position.setTs(DateUtils.formatTime(trackPoint.getGpsTimeMillis(), "yyyyMMddHHmmss"));
            positionBeans.add(position);
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口实时位置上传positionBeans个数" + positionBeans.size());

        String positionJson = JSON.toJSONString(positionBeans);
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口实时位置上传内容" + positionJson);
        return positionJson;
    }

    /**
     * Removes any earlier registration before adding this listener again.
     */
    public void register() {
        unregister();
        MapzoneApplication.getInstance().addListener(this);
    }

    /**
     * The delivered point only acts as a trigger; the uploaded data is read from the track
     * database. A null point, an upload in flight, or no network all end the call early.
     */
    @Override
    public void onLocationChanged(Location location,TrackPoint point) {
        RunLogger.log("onTrackStatusChanged");
        if (point == null) return;

        if (uploading) return;

        if (NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.NETWORK_NO) {
            return;
        }
        if(!NetworkUtils.isConnected()){
            return;
        }

        // When LoginState reports 1, a login runs first and the upload happens in its callback,
        // whatever code that login returns.
        if (1 == LoginState.getInstance().getState()) {
            LoginManager upsUtil = new LoginManager();

            upsUtil.setCallback((code, msg) -> uploadRealTimeLocation());
            upsUtil.login();
            return;
        }

        RunLogger.log("uploadRealTimeLocation");
        uploadRealTimeLocation();

    }
}
