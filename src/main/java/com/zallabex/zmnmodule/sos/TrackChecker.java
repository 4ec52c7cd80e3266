/*
 * Reconciles locally recorded tracks in the track and trackPoint tables with their own stored
 * summaries and with the server's copies. startCheck first sets the time window. On a worker
 * thread it then fills empty start, end, duration and distance fields, creates track rows for
 * orphan points, caps and re-uploads tracks longer than a day, and corrects durations that exceed
 * end minus start. Back on the UI thread it schedules two handlers: one backs up system.db and
 * deletes old rows after 30 seconds. The other runs after 120 seconds and only when online; it
 * fetches a page of server summaries and re-uploads local tracks whose duration or distance
 * differ. The check_type column records progress: empty means unchecked, 1 means checked, and 2
 * means skipped for lacking an mzguid.
 */
package com.zallabex.zmnmodule.sos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecord;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calvira.dradavo.common.AppSettings;
import cn.dradavo.mapzone.project.FileUtils;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.database.SqlDatabase;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.eventmap.TrackRecordPanel;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.track.TrackUploader2;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.util.GeoUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackChecker {


    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs this TrackChecker; startCheck posts to it from the UI thread. Any message,
     * whatever its what value, triggers the backup-and-purge pass.
     */
    @SuppressLint("HandlerLeak")
    public Handler delayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            cleanExpiredData();
        }
    };
    
    /**
     * Runs the server comparison on the constructing thread's Looper, so its query and request
     * setup run there, not on startCheck's worker thread. It reads the window fields set by
     * initCheckTime and resets lastTrackGuid and userPhone on every message, so values from a
     * previous run never carry over.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            lastTrackGuid = "";
            boolean isPlayTrackPattern = false;
            // When the interval is 1, the current recorder track's create time is stored so the
            // filter further down can leave that track out of the comparison.
            if (TrackManager.getInstance().getInterval() == 1) {
                isPlayTrackPattern = true;
            }
            if (isPlayTrackPattern) {
                // 正在巡查的轨迹排除掉
                lastTrackGuid = app.track.TrackRecorder.getInstance().currentTrack.getTrackCreateTime();
            }

            userPhone = "";
            // Without a listener userPhone stays empty and the handler stops at the next test.
            // With a listener, getLoginPhone falls back to "noLogin" rather than empty, so the
            // return is reached only when no listener is set or the LoginSet path yields an empty
            // user.
            if (listener != null) {
                userPhone = getLoginPhone();
            }

            if (TextUtils.isEmpty(userPhone)) {
                return;
            }

            TrackDataBase database = TrackManager.getInstance().getDatabase();
            if (database.getDatabase() == null) {
                return;
            }

            // Both window bounds are exclusive and are compared with the compact yyyyMMddHHmmss
            // create time. Only committed ('1'), unchecked rows of this phone become candidates.
            String sql = "SELECT  * FROM  track where " +
                    "(check_type is null or check_type = '') " +
                    "and (track_create_Time > " + startTimeCompact + " and  " +
                    "track_create_Time < " + endTimeCompact + " " +
                    "and  user_phone_num  =  '" + userPhone + "' " +
                    "and xh_is_commited =  '1')";
            List<TrackRecord> ts = database.queryTracks(sql);
            // No request is made when there are no candidate tracks.
            if (ts != null && ts.size() > 0) {

                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onResponse(String code, String msg) {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "校验数据 MzNetExpandListener  msg:" + msg + "   code:" + code);
                        
                        // Only a code of "200" with a non-empty body is processed; any other
                        // response leaves every candidate unchecked, so a later run selects it
                        // again.
                        if (code.equalsIgnoreCase("200") && !TextUtils.isEmpty(msg)) {
                            ArrayList<TrackRecord> serviceTrackCheckInfoStorages = new ArrayList<>();
                            try {
                                JSONObject jsonObject = new JSONObject(msg);
                                if (jsonObject.has("status")) {
                                    // The body must be an object whose status is 0, as number or
                                    // string since it is compared as text, and whose data is an
                                    // array of summaries. Anything else yields an empty server
                                    // list, which stops the comparison.
                                    if (("" + jsonObject.get("status")).equalsIgnoreCase("0")) {
                                        if (jsonObject.has("data")) {
                                            // The data array is parsed with fastjson, and each
                                            // element is turned back into an org.json object
                                            // through its text form.
                                            JSONArray jsonArray = JSON.parseArray(("" + jsonObject.get("data")));
                                            for (int i = 0; i < jsonArray.size(); i++) {
                                                TrackRecord significant = new TrackRecord();
                                                JSONObject tempJSON = new JSONObject(("" + jsonArray.get(i)));

                                                if (tempJSON.has("trackUUID")) {
                                                    significant.setMzguid("" + tempJSON.get("trackUUID"));
                                                }
                                                if (tempJSON.has("startTime")) {

                                                    String tempStartTime = "" + tempJSON.get("startTime");
                                                    String convertTime = convertIsoTime(tempStartTime);
                                                    // When lastTrack is set, a server record whose
                                                    // converted start equals lastTrack's start is
                                                    // dropped entirely, not merely left without a start
                                                    // time.
                                                    if (lastTrack != null) {
                                                        if (!lastTrack.getStartTime().equalsIgnoreCase(convertTime)) {
                                                            significant.setStartTime(convertIsoTime(tempStartTime));
                                                        } else {
                                                            continue;
                                                        }
                                                    } else {
                                                        significant.setStartTime(convertIsoTime(tempStartTime));
                                                    }
                                                }
                                                if (tempJSON.has("endTime")) {
                                                    significant.setEndTime(convertIsoTime("" + tempJSON.get("endTime")));
                                                }
                                                if (tempJSON.has("trackTime")) {
                                                    String timeString = "" + tempJSON.get("trackTime");
                                                    if (StringUtils2.isNumeric(timeString)) {
                                                        // trackTime is in hours and becomes whole seconds.
                                                        // For example, 1.25 passing the check gives 4500 and
                                                        // 0.5 gives 1800; any fraction of a second is
                                                        // truncated.
                                                        significant.setTimeSum((long) (Double.parseDouble(timeString) * 3600));
                                                    }
                                                }
                                                if (tempJSON.has("trackDistance")) {
                                                    String distanceString = "" + tempJSON.get("trackDistance");
                                                    if (StringUtils2.isNumeric(distanceString)) {
                                                        // Kept as sent; uploadMissingTracks multiplies it by
                                                        // 1000 before comparing it with the local distance.
                                                        significant.setDistance(Double.parseDouble(distanceString));
                                                    }
                                                }
                                                serviceTrackCheckInfoStorages.add(significant);
                                            }
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // localStatus is filled only when the server returned at least one
                            // summary, so an empty server page leads to no marking and no uploads.
                            ArrayList<TrackRecord> localStatus = new ArrayList<>();

                            if (serviceTrackCheckInfoStorages.size() > 0) {
                                for (int i = 0; i < ts.size(); i++) {
                                    TrackRecord info = ts.get(i);
                                    String guid = info.getTrackCreateTime();
                                    // Leaves out the track excluded at the top of the handler;
                                    // with lastTrackGuid empty, every candidate is kept.
                                    if (TextUtils.isEmpty(lastTrackGuid) || !lastTrackGuid.equals(guid)) {
                                        localStatus.add(info);
                                    }
                                }
                            }


                            if (serviceTrackCheckInfoStorages.size() > 0 && localStatus.size() > 0) {
                                try {
                                    // uploadIndex is reset before the chain starts because it is
                                    // field state shared by uploadMissingTracks and its callbacks.
                                    uploadIndex = 0;
                                    uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onActionResponse(String result) throws IOException {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "校验数据 MzNetExpandListener,onActionResponse" + result);

                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "校验数据 MzNetExpandListener,onFailure" + errorMsg);
                    }
                };
                // A stored token and user id are used directly. Otherwise a login is attempted,
                // and the request is sent from its callback only if a token exists afterwards.
                String token = UserSession.getInstance().getToken();
                String user_id = UserSession.getInstance().getUser().getUser_id();
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user_id)) {
                    // Requests page 1 with up to Constants.maxRecords summaries for the text
                    // window. A local track missing from this page finds no match and is passed
                    // over without upload or marking.
                    ServiceLocator.getInstance().getCache().sendTrackPage(token, user_id, 1, Constants.maxRecords, startTimeText, endTimeText, httpCallback);
                } else {
                    // 创建登录处理类
                    LoginManager loginHandler = new LoginManager();

                    loginHandler.setCallback(new LoginManager.LoginCallback() {
                        @Override
                        public void onLoginResult(int errno, String errmsg) {
                            // The login result code is not inspected; the freshly stored token
                            // alone decides whether to send. user_id is the value read before the
                            // login.
                            String user_token = UserSession.getInstance().getToken();
                            if (!TextUtils.isEmpty(user_token)) {
                                ServiceLocator.getInstance().getCache().sendTrackPage(user_token, user_id, 1, Constants.maxRecords, startTimeText, endTimeText, httpCallback);
                            }
                        }
                    });
                    loginHandler.login();
                }
            }
        }
    };
    /**
     * Only tested for null in uploadHandler; no method is called on it.
     */
    private TrackRecordPanel listener;
    /**
     * Position in localStatus of the track being checked. It is advanced once per track, whether
     * the track was marked, re-uploaded, failed or unmatched.
     */
    private int uploadIndex = 0;
    /**
     * Index in the server list reached by the last search. After a search without a match it
     * equals size - 1, which lets uploadMissingTracks move on.
     */
    private int lastMatchIndex = 0;
    /**
     * Create time of a track to leave out of the server comparison; empty means none.
     */
    private String lastTrackGuid = "";
    private Context context;
    private String userPhone = "";

    /**
     * Window bounds in yyyyMMddHHmmss form, used in SQL against create times. initCheckTime
     * overwrites them; these initial values remain only if it throws before assigning.
     */
    public String startTimeCompact = "20221201000000";
    public String endTimeCompact = "20231230000000";
    /**
     * The same window in yyyy-MM-dd HH:mm:ss form, sent as the range of the server page request.
     */
    public String startTimeText = "2022-12-01 00:00:00";
    public String endTimeText = "2023-12-30 00:00:00"; 
    /**
     * 校验时跳过与该轨迹开始时间相同的服务端轨迹.
     */
    private TrackRecord lastTrack = null;


    /**
     * startCheck casts this context to Activity to reach the UI thread. A null context makes
     * getLoginPhone use LoginSet instead of preferences.
     */
    public TrackChecker(Context context) {
        this.context = context;
    }

    /**
     * 修正轨迹时长大于结束时间与开始时间之差的轨迹
     */
    private void correctTrackEndTimes() {
        // Track pattern 1 skips the whole pass.
        if (TrackManager.getInstance().getTrackPattern() == 1) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 巡护卡巡护中，轨迹时间大于结束时间减去开始时间的检测不进行");
            return;
        } else {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 开始检测轨迹时间大于结束时间减去开始时间");
        }
        XhUser user = UserSession.getInstance().getUser();
        TrackDataBase database = TrackManager.getInstance().getDatabase();

        // Create times are collected and this cursor is closed before any update, so the updates
        // below do not run while it is open.
        String sql = "SELECT track_create_time from track where xh_is_commited =  '1'  and  (check_type is null or check_type = '')";
        Cursor datas = database.rawQuery(sql, new String[0]);
        ArrayList<String> datasTemp = new ArrayList<>();
        if (datas != null && datas.getCount() > 0) {
            while (datas.moveToNext()) {
                String info = datas.getString(0);
                datasTemp.add(info);
            }
        }
        datas.close();

        for (int size = 0; size < datasTemp.size(); size++) {
            String trackCreateTime = datasTemp.get(size);

            String trackSql = "select * from track where track_create_time = '" + trackCreateTime + "'";
            Cursor trackCursor = database.rawQuery(trackSql, new String[0]);
            // A create time matching zero rows or several rows is skipped.
            if (trackCursor != null && trackCursor.getCount() == 1) {
                while (trackCursor.moveToNext()) {
                    TrackRecord checkTrackInfo = database.readTrack(trackCursor);
                    String recordCreateTime = checkTrackInfo.getTrackCreateTime();
                    String startTime = checkTrackInfo.getStartTime();
                    String endTime = checkTrackInfo.getEndTime();
                    long xhTimeSum = checkTrackInfo.getTimeSum();
                    if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                        // The excess of the stored duration over the span between end and start,
                        // in seconds; only an excess above 300 seconds is corrected. For example,
                        // start 09:00:00, end 10:00:00 and xh_time_sum 4000 give 4000 - 3600 =
                        // 400, which is corrected, while 3800 gives 200 and is left alone.
                        long minus300 = xhTimeSum - ((parseTimeMillis(endTime) - parseTimeMillis(startTime)) / 1000);
                        if (minus300 > 5 * 60) {
                            RunLogger.log("checkIllegalTime 轨迹时间大于结束时间减去开始时间：" + recordCreateTime);
                            // Reads only the latest point by gps time; with no points, lastTimeMs
                            // stays 0.
                            String pointSql = "SELECT * FROM trackPoint where " + "track_create_time" + " = '" + recordCreateTime + "'  order by point_gpstime desc"
                                    + " limit 0,1";
                            Cursor pointCursor = database.rawQuery(pointSql, new String[0]);

                            // 最后一个点的gps时间
                            long lastTimeMs = 0l;
                            String lastImportTImeMs = "";
                            if (pointCursor != null && pointCursor.getCount() == 1) {
                                while (pointCursor.moveToNext()) {
                                    TrackPoint info = database.readPoint(pointCursor);
                                    lastTimeMs = parseTimeMillis(info.getGpsTime());
                                }
                            }
                            pointCursor.close();

                            // The first eight characters are the yyyyMMdd day. If the track ends
                            // on a different day from its creation, the end is clamped to 23:55:55
                            // of the creation day. Otherwise the end moves to the last point's
                            // time only when that point is later and on the same day, so this
                            // branch never moves the end earlier.
                            if (!recordCreateTime.substring(0, 8).equalsIgnoreCase(endTime.substring(0, 8))) {
                                endTime = recordCreateTime.substring(0, 8) + "235555";
                            } else {
                                lastImportTImeMs = DateUtils.formatTime(lastTimeMs, "yyyyMMddHHmmss");
                                if (lastTimeMs > parseTimeMillis(endTime)) {
                                    if (lastImportTImeMs.substring(0, 8).equalsIgnoreCase(endTime.substring(0, 8))) {
                                        endTime = lastImportTImeMs;
                                    }
                                }
                            }

                            // The duration is measured from the create time, not the stored start,
                            // and the start is overwritten with the create time to match. For
                            // example, a track created at 08:00:00 that ends on another day gets
                            // an end of 23:55:55 on its creation day and a duration of 57355
                            // seconds.
                            int newXhTimeSum = (int) ((parseTimeMillis(endTime) - parseTimeMillis(recordCreateTime)) / 1000);
                            ContentValues values = new ContentValues();
                            values.put("startTime", recordCreateTime);
                            values.put("endTime", endTime);
                            values.put("xh_time_sum", newXhTimeSum);
                            values.put("user_phone_num", user.getUser_phone_num());
                            // The row was found by create time but is updated by mzguid.
                            // check_type stays empty, so the track remains a candidate for the
                            // server comparison.
                            database.updateTable("track", values, " mzguid = ?", new String[]{checkTrackInfo.getMzguid()});

                        }
                    }
                }
            }

            trackCursor.close();

        }
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 结束检测轨迹时间大于结束时间减去开始时间");
    }

    /**
     * 本地轨迹数据插入
     */
    private void insertLocalTracks() {
        // A missing user gives the inserted rows an empty phone instead of throwing.
        XhUser user = UserSession.getInstance().getUser();
        final String userPhone = user != null ? user.getUser_phone_num() : "";

        TrackDataBase database = TrackManager.getInstance().getDatabase();
        // Selects every create time that has points but no track row.
        String sql = "SELECT distinct track_create_time  FROM trackPoint where track_create_time not in (select track_create_time from track )";
        Cursor cursor = database.rawQuery(sql, new String[0]);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                final String trackCreateTime = cursor.getString(0);

                Log.e("checkLocalTrack", trackCreateTime);

                // Points are read without ORDER BY, so the last point below means the last row in
                // the order the database returns.
                String sql_1 = "select * from trackPoint where track_create_time = '" + trackCreateTime + "'";
                Cursor datas_2 = database.rawQuery(sql_1, new String[0]);
                int xh_time_sum = 0;
                double point_lon = 0.0;
                double point_lat = 0.0;

                // 遍历轨迹点，计算距离和结束时间
                double length = 0.0;
                int pointcounts = 0;
                String end_time = "";
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkLocalTrack开始计算轨迹：" + System.currentTimeMillis());

                GeoPoint prePoint = null;
                GeoPoint currentPoint;
                double currentDistance;

                while (datas_2.moveToNext()) {
                    point_lon = datas_2.getDouble(datas_2.getColumnIndex("point_lon"));
                    point_lat = datas_2.getDouble(datas_2.getColumnIndex("point_lat"));
                    Log.e("checkLocalTrack", "point_lon: " + point_lon + "    point_lat: " + point_lat);
                    // A point with either coordinate equal to 0.0 is skipped: it neither starts
                    // the chain nor adds a segment, and the next valid point joins the previous
                    // valid one. Distances here use the primary coordinate system.
                    if (prePoint == null) {
                        if (point_lon != 0.0 && point_lat != 0.0) {
                            prePoint = new GeoPoint(CoordinateSystem.getPrimary(), point_lon, point_lat);
                        }
                    } else {
                        if (point_lon != 0.0 && point_lat != 0.0) {
                            currentPoint = new GeoPoint(CoordinateSystem.getPrimary(),
                                    point_lon, point_lat);
                            currentDistance = GeoUtils.calculateDistance(prePoint, currentPoint);
                            length = length + currentDistance;
                            prePoint = currentPoint;
                        }
                    }


                    Log.e("checkLocalTrack", "distance: " + length);
                    pointcounts++;
                    // When the row count reaches the cursor count, the final row's gps time
                    // becomes the track's end time.
                    if (pointcounts == datas_2.getCount()) {
                        end_time = datas_2.getString(datas_2.getColumnIndex("point_gpstime"));
                        Log.e("checkLocalTrack", "track_end_time: " + end_time);

                    }
                }
                Log.e("checkLocalTrack", "结束计算轨迹  " + System.currentTimeMillis());
                datas_2.close();
                long tempStamp = parseTimeMillis(trackCreateTime);
                // Duration in seconds from the create time to the last point. For example, a track
                // created at 10:00:00 with its last point at 10:45:30 gives 2730.
                int new1 = (int) ((parseTimeMillis(end_time) - tempStamp) / 1000);
                xh_time_sum = new1;
                Log.e("checkLocalTrack", "xhTimeSum: " + xh_time_sum);
                ContentValues content = new ContentValues();
                content.put("track_create_time", trackCreateTime);
                content.put("trackName", trackCreateTime);
                content.put("startTime", trackCreateTime);
                content.put("endTime", end_time);
                content.put("xh_time_sum", xh_time_sum);
                // An xh_is_commited value of -1 keeps the new row out of the other passes and the
                // server comparison, which all require '1'. A fresh random UUID becomes its
                // mzguid.
                content.put("xh_is_commited", "-1");
                content.put("user_phone_num", userPhone);
                content.put("mzguid", UUID.randomUUID() + "");
                // The summed length is stored in text form as returned by
                // TrackUploader2.formatTwoDecimals.
                content.put("distance", TrackUploader2.formatTwoDecimals(length + ""));
                content.put("ghq_time", "");
                content.put("ghq_distance", "");
                content.put("check_type", "");
                content.put("placeName", "");
                content.put("actionContent", "");

                content.put("mac_address", "");
                content.put("device_track_id", "");
                content.put("track_synch_state", "");
                content.put("track_type", "");

                database.getDatabase().insert("track",
                        content);
            }
        }

        cursor.close();
    }

    /**
     * 校验超过1天的轨迹 并修正，然后单次上传
     */
    private void uploadOverlongTracks() {
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 检测超长时间轨迹开始");
        TrackDataBase database = TrackManager.getInstance().getDatabase();
        // Candidates are committed, unchecked tracks whose stored duration exceeds 86400 seconds.
        String sql = "SELECT * FROM track" +
                " where  xh_time_sum  >" + 24 * 3600 + " and xh_is_commited =  '1' " +
                "and (check_type is null or check_type = '')";
        Cursor datas = database.rawQuery(sql, new String[0]);
        if (datas != null && datas.getCount() > 0) {

            while (datas.moveToNext()) {
                String trackCreateTime = datas.getString(datas.getColumnIndex("track_create_time"));
                RunLogger.log("checkSoLongTimeTrack 检查超长轨迹的名称为：" + trackCreateTime);

                String trackEndTime = datas.getString(datas.getColumnIndex("endTime"));
                // Only the earliest point by gps time is read, so the loop body runs at most once.
                String pointSql = "SELECT * FROM trackPoint where " + "track_create_time" + " = '" + trackCreateTime + "' " +
                        " order by point_gpstime asc" + " limit 0,1";
                Cursor pointCursor = database.rawQuery(pointSql, new String[0]);
                String trackStartTime = "";
                if (pointCursor != null && pointCursor.getCount() > 0) {
                    while (pointCursor.moveToNext()) {
                        TrackPoint info = database.readPoint(pointCursor);
                        trackStartTime = info.getGpsTime();


                        // The new start is the earliest point's time, and the duration is the end
                        // minus that start, capped at 86400. For example, a first point at
                        // 06:00:00 and an end at 09:00:00 the next day give 97200 seconds, stored
                        // as 86400. After this update the row no longer matches this method's >
                        // 86400 filter.
                        int newXhTimeSum = (int) ((parseTimeMillis(trackEndTime) - parseTimeMillis(trackStartTime)) / 1000);
                        newXhTimeSum = newXhTimeSum > 86400 ? 86400 : newXhTimeSum;
                        String user_phone_num = UserSession.getInstance().getUser().getUser_phone_num();
                        ContentValues values = new ContentValues();
                        values.put("startTime", trackStartTime);
                        values.put("xh_time_sum", newXhTimeSum);
                        values.put("user_phone_num", user_phone_num);
                        database.updateTable("track", values, " track_create_time = ?", new String[]{trackCreateTime});

                        // 修改完成 ，重新上传轨迹点
                        List<TrackPoint> pointList = TrackManager.getInstance().getDatabase().getTrackPoints(trackCreateTime);
                        // The track and its points are read again after the update, so the upload
                        // carries the corrected start and duration.
                        TrackRecord track = TrackManager.getInstance().getDatabase().findTrack(user_phone_num, trackCreateTime);
                        ServiceLocator.getInstance().getStorage().uploadSupplementTrack(track, pointList, new HttpCallback() {
                            @Override
                            public void onResponse(String code, String msg) {
                                // Any response code marks the track checked. On failure check_type
                                // stays empty, but the capped duration keeps this method from
                                // selecting the track again.
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 轨迹更新完成，状态" + code);
                                TrackDataBase tempDatabase = TrackManager.getInstance().getDatabase();
                                if (tempDatabase != null) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("check_type", "1");
                                    tempDatabase.updateTable("track", contentValues, " mzguid = ?", new String[]{track.getMzguid()});
                                }
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 轨迹更新失败，服务器返回：" + errorMsg);
                            }

                            @Override
                            public void onActionResponse(String result) throws IOException {
                            }
                        });

                    }
                }
                pointCursor.close();
            }
            datas.close();
        }
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 检测超长时间轨迹结束");

    }

    /**
     * 校验trace,trackPoint数据表中数据
     * 有点，但是没有时间，长度,endTime，等相关数据，将相关数据补充完整。
     */
    private void fillMissingTrackFields() {

        // getLoginPhone returns "noLogin" rather than empty when no phone is stored, so this
        // return is reached only when the LoginSet path gives an empty user.
        String userPhone = getLoginPhone();

        if (TextUtils.isEmpty(userPhone)) {
            return;
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkSoLongTimeTrack 开始检测轨迹有点，但是时间或者距离等于0的问题");

        TrackDataBase database = TrackManager.getInstance().getDatabase();
        // Selects this user's unchecked tracks in which any of start, end, duration or distance is
        // '0' or empty; the phone is bound as a parameter.
        String sql = new StringBuilder()
                .append("SELECT * FROM track")
                .append(" where (startTime = '0' or startTime = '' or endTime = '0' or " + "endTime = '' or xh_time_sum = '0' or xh_time_sum = '' " +
                        " or distance = '0' or distance = '') and  (check_type is null or check_type = '')  and " +
                        " user_phone_num = ?")
                .append(";").toString();
        Cursor datas = database.rawQuery(sql, new String[]{userPhone});
        if (datas != null && datas.getCount() > 0) {
            while (datas.moveToNext()) {
                String mzGUID = datas.getString(datas.getColumnIndex("mzguid"));
                String trackCreateTime = datas.getString(datas.getColumnIndex("track_create_time"));

                String startTime = datas.getString(datas.getColumnIndex("startTime"));
                String endTime = datas.getString(datas.getColumnIndex("endTime"));
                double trackDistance = datas.getDouble(datas.getColumnIndex("distance"));
                datas.getString(datas.getColumnIndex("xh_time_sum"));
                ArrayList<TrackPoint> pointList = new ArrayList<>();

                String pointSql = "SELECT * FROM trackPoint where " + "track_create_time" + " = '" + trackCreateTime + "'";
                Cursor pointCursor = database.rawQuery(pointSql, new String[0]);
                // Tracks with fewer than two points are left unchanged.
                if (pointCursor != null && pointCursor.getCount() > 1) {
                    while (pointCursor.moveToNext()) {
                        TrackPoint info = database.readPoint(pointCursor);
                        pointList.add(info);
                    }

                    double newDistance = trackDistance;
                    String newEndTime = endTime;

                    // Distance and end time are recomputed only when there are more than two
                    // points. With exactly two, the stored distance and end are kept and only
                    // start and duration are refilled. Distances here use the secondary coordinate
                    // system, and the end is the gps time of the last point in query order.
                    if (pointList.size() > 2) {
                        newDistance = 0;
                        for (int i = 0; i < pointList.size(); i++) {
                            if (i > 0) {
                                TrackPoint aPoint = pointList.get(i - 1);
                                TrackPoint bPoint = pointList.get(i);
                                GeoPoint a = new GeoPoint(CoordinateSystem.getSecondary(), aPoint.getLon(), aPoint.getLat());
                                GeoPoint b = new GeoPoint(CoordinateSystem.getSecondary(), bPoint.getLon(), bPoint.getLat());
                                // Segment lengths are summed from zero.
                                newDistance = newDistance + GeoUtils.calculateDistance(a, b);
                                if(i == pointList.size() - 1){
                                    newEndTime = bPoint.getGpsTime();
                                }
                            }
                        }
                    }

                    // An empty or "0" start or end falls back to the create time. Equal start and
                    // end give a duration of "0"; otherwise the duration is the seconds between
                    // them, as text. For example, an empty start with create time 08:00:00 and a
                    // new end of 08:20:00 gives start 08:00:00 and "1200".
                    String tempStartTime = TextUtils.isEmpty(startTime) == true || "0".equals(startTime) ? trackCreateTime : startTime;
                    String tempEndTime = TextUtils.isEmpty(newEndTime) == true || "0".equals(newEndTime) ? trackCreateTime : newEndTime;
                    String newTotalTime = tempStartTime.equals(tempEndTime) ? "0" : (parseTimeMillis(tempEndTime) - parseTimeMillis(tempStartTime)) / 1000 + "";

                    //移动轨迹保留一位小数
                    if (newDistance > 0) {
                        // Rounds to at most one decimal with a '.' separator whatever the device
                        // locale, so Double.parseDouble can read the text back. For example,
                        // 1234.56 becomes 1234.6.
                        DecimalFormat df = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
                        newDistance = Double.parseDouble(df.format(newDistance));
                    }

                    TrackDataBase tempDatabase = TrackManager.getInstance().getDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("startTime", tempStartTime);

                    Log.e("checkTime", "endTimeBe: " + endTime + "     endTime:" + tempEndTime);


                    // The end is written only when none was stored or the new one is later.
                    // yyyyMMddHHmmss values compare correctly as numbers, so a stored "0" is
                    // replaced and a later stored end is kept.
                    if (TextUtils.isEmpty(endTime)) {
                        contentValues.put("endTime", tempEndTime);
                    } else {
                        if (Double.parseDouble(endTime) < Double.parseDouble(tempEndTime)) {
                            Log.e("checkTime", "true");
                            contentValues.put("endTime", tempEndTime);
                        }
                    }
                    contentValues.put("distance", newDistance);
                    // The duration comes from tempEndTime even when the stored end is kept.
                    // check_type is written back as empty, so the track stays unchecked.
                    contentValues.put("xh_time_sum", newTotalTime);
                    contentValues.put("check_type", "");
                    tempDatabase.updateTable("track", contentValues, " mzguid = ?", new String[]{mzGUID});
                }
            }
        }
    }

    private void cleanExpiredData() {
        try {
            // Copies system.db from the base directory only when the backup directory or the
            // backup file is missing, so an existing backup is never overwritten. Copy errors are
            // swallowed and the purge below still runs.
            String backupDir = AppSettings.getInstance().getBackupDir();
            String RESPONSITORYPATH = AppSettings.getInstance().getBaseDir();

            File dir = new File(backupDir);
            if (!dir.exists()) {
                dir.mkdirs();
                File file = new File(RESPONSITORYPATH + "/system.db");
                if (file.exists()) {
                    FileUtils.copy(file.getPath(), backupDir + "/system.db");
                }
            } else {
                File backupFile = new File(backupDir + "/system.db");
                if (!backupFile.exists()) {
                    File file = new File(RESPONSITORYPATH + "/system.db");
                    if (file.exists()) {
                        FileUtils.copy(file.getPath(), backupDir + "/system.db");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long current = System.currentTimeMillis();
        // Retention in seconds: heartbeatIntervalSec days, but never less than 30 days (2592000
        // seconds). For example, a value of 7 is raised to 30 days, while 45 keeps 45 days.
        long day = 24 * 60 * 60L * Constants.heartbeatIntervalSec;

        if (day < 30 * 24 * 60 * 60) {
            day = 30 * 24 * 60 * 60;
        }

        // The cutoff is formatted like create times, so the string comparison in the deletes
        // orders chronologically.
        long start = current - day * 1000;

        String start_time = DateUtils.formatTime(start, "yyyyMMddHHmmss");

        TrackDataBase database = TrackManager.getInstance().getDatabase();
        if (database == null) {
            return;
        }

        SqlDatabase db = database.getDatabase();
        if (db == null) {
            return;
        }

        // Rows of both tables created before the cutoff are deleted, whatever their commit or
        // check state.
        db.execSql("delete from track where track_create_time < '" + start_time + "'");
        db.execSql("delete from trackPoint where track_create_time < '" + start_time + "'");
    }


    /**
     * Sets the comparison window to the last syncIntervalSec days ending now, in both formats; for
     * example, 3 gives a window starting 259200 seconds ago. If formatting throws, fields not yet
     * assigned keep their previous values.
     */
    private void initCheckTime() {
        try {
            long end = System.currentTimeMillis();
            long start = end - (24 * 60 * 60 * Constants.syncIntervalSec) * 1000L;
            startTimeCompact = DateUtils.formatTime(start, "yyyyMMddHHmmss");
            endTimeCompact = DateUtils.formatTime(end, "yyyyMMddHHmmss");

            startTimeText = DateUtils.formatTime(start, "yyyy-MM-dd HH:mm:ss");
            endTimeText = DateUtils.formatTime(end, "yyyy-MM-dd HH:mm:ss");

        } catch (Exception e) {
            e.printStackTrace();
        }
        RunLogger.log("initCheckTime->" + startTimeCompact + "   " + endTimeCompact + "  " + startTimeText + "  " + endTimeText);
    }

    /**
     * Returns the last login phone stored in the user_info preferences, or "noLogin" when none is
     * stored or an exception occurs; without a context it returns LoginSet's current user instead.
     */
    public String getLoginPhone() {
        String userPhone = "noLogin";
        try {
            if (context != null) {
                SharedPreferences userInfoPre = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);

                if (userInfoPre != null) {
                    String loginPhoneTemp = userInfoPre.getString("last_login_phone", "");
                    if (!TextUtils.isEmpty(loginPhoneTemp)) {
                        userPhone = loginPhoneTemp;
                    }
                }
            } else {
                userPhone = LoginSet.userLogin.getUser();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userPhone;
    }

    /**
     * Without a listener the server comparison does nothing.
     */
    public void setListener(TrackRecordPanel listener) {
        this.listener = listener;
    }

    /**
     * Call this with an Activity context. The window is set synchronously, then the four database
     * passes run in this fixed order on a new thread, so missing fields are filled before the
     * overlong and excess-duration checks read them.
     */
    public void startCheck() {
        initCheckTime();
        new Thread() {
            public void run() {
                try {
                    fillMissingTrackFields();
                    insertLocalTracks();
                    uploadOverlongTracks();
                    correctTrackEndTimes();
                    //会在主线程执行
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The purge is delayed 30 seconds and the server comparison 120
                            // seconds. The comparison is scheduled only if the device reports a
                            // connection at this moment.
                            delayHandler.sendEmptyMessageDelayed(2, 30 * 1000);
                            if (NetworkUtils.getNetworkState() != NetworkUtils.NetworkState.NETWORK_NO && NetworkUtils.isConnected()) {
                                uploadHandler.sendEmptyMessageDelayed(1, 120 * 1000);
                            }
                        }
                    });

                } catch (Exception e) {
                    // An exception in any pass abandons the remaining passes and both scheduled
                    // handlers; it is only logged.
                    e.printStackTrace();
                    RunLogger.log("CheckTrackUtils.check():" + e.toString());
                }
            }
        }.start();
    }

    /**
     * 将时间字符串转换为时间戳
     */
    public long parseTimeMillis(String timeString) {
        // Parses yyyyMMddHHmmss in the default time zone. Empty input and unparseable text both
        // return 0, which callers cannot tell apart from the epoch.
        if (TextUtils.isEmpty(timeString)) {
            return 0;
        }
        String format = "yyyyMMddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        long result = 0;
        try {
            Date d = dateFormat.parse(timeString);
            result = d.getTime();//毫秒
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Converts a timestamp made of a date, 'T', a time with milliseconds and a numeric zone offset
     * into yyyyMMddHHmmss in the device's default time zone, the format of local tracks.
     * Milliseconds are dropped; empty or unparseable input gives "".
     */
    public static String convertIsoTime(String isoTime) {
        if (TextUtils.isEmpty(isoTime)) {
            return "";
        }
        // 解析原始时间字符串
        SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = null;
        try {
            date = inputSdf.parse(isoTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        // 转换为目标格式
        SimpleDateFormat outputSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return outputSdf.format(date);
    }

    /**
     * Handles the track at uploadIndex and then starts the next one itself, either by direct
     * recursion or from an upload callback. At most one supplement upload is therefore in flight,
     * and tracks are processed strictly in order. Returns at once when uploadIndex is past the
     * end.
     */
    private void uploadMissingTracks(ArrayList<TrackRecord> serviceTrackCheckInfoStorages, ArrayList<TrackRecord> localStatus) {
        if (uploadIndex >= localStatus.size()) {
            return;
        }

        final TrackRecord info = localStatus.get(uploadIndex);
        // A local track without an mzguid is marked check_type 2 by create time and skipped.
        if (TextUtils.isEmpty(info.getMzguid())) {
            TrackDataBase temp = TrackManager.getInstance().getDatabase();
            if (temp != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("check_type", "2");
                temp.updateTable("track", contentValues, " track_create_time = ?", new String[]{info.getTrackCreateTime()});
            }
            uploadIndex++;
            if (uploadIndex < localStatus.size()) {
                uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
            }
        } else {

            int size = serviceTrackCheckInfoStorages.size();
            lastMatchIndex = 0;
            boolean found = false;
            for (int i = 0; i < size; i++) {
                // A final copy of i, so the upload callback can record it.
                final int matchIndex = i;
                TrackRecord serviceTrackCheckInfo = serviceTrackCheckInfoStorages.get(i);
                String serviceMzGuid = serviceTrackCheckInfo.getMzguid();

                // The service track's id (trackUUID) is the trackId the upload sent, the local
                // track's id (its create time); ignoring case. The first match ends the search
                // through the break below.
                boolean isUpdate = serviceMzGuid.equalsIgnoreCase(info.getTrackId());
                if (isUpdate) {
                    found = true;
                    Log.e("checkLocalAndService", "hassame1");

                    long serviceTimeSum = serviceTrackCheckInfo.getTimeSum();
                    long localTimeSum = info.getTimeSum();

                    // A re-upload is needed when durations differ by more than 60 seconds or
                    // distances by more than 100 after the server value is scaled by 1000. For
                    // example, server 1.2 and 3600 against local 1250.0 and 3630 differ by 50 and
                    // 30, so the track is only marked checked. A local distance of 1350.0 would
                    // differ by 150 and trigger an upload.
                    long timeDur = localTimeSum - serviceTimeSum;
                    long timeMin = 60;
                    boolean timeDiffGreaterThanMin = Math.abs(timeDur) > timeMin;

                    double serviceDistance = serviceTrackCheckInfo.getDistance() * 1000;
                    double localDistance = info.getDistance();
                    double distanceDiff = serviceDistance - localDistance;
                    double maxDiff = 100;
                    boolean distanceDiffGreaterThanMax = Math.abs(distanceDiff) > maxDiff;

                    boolean needUpdate = timeDiffGreaterThanMin || distanceDiffGreaterThanMax;

                    if (!needUpdate) {
                        Log.e("onResume_try", "轨迹校验完成，状态3");

                        lastMatchIndex = matchIndex;
                        TrackDataBase temp = TrackManager.getInstance().getDatabase();
                        if (temp != null) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("check_type", "1");
                            temp.updateTable("track", contentValues, " mzguid = ?", new String[]{info.getMzguid()});
                        }
                        uploadIndex++;
                        if (uploadIndex < localStatus.size()) {
                            uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
                        }

                    } else {
                        Log.e("onResume_try", serviceTimeSum + "   " + localTimeSum + "   " + serviceTrackCheckInfo.getStartTime() + " " + info.getStartTime() + "   " + serviceTrackCheckInfo.getEndTime() + " " + info.getEndTime() + "   " + serviceTrackCheckInfo.getDistance() + " " + info.getDistance());
                        RunLogger.log("遗漏轨迹补传：重新上传本地轨迹: " + info.getTrackCreateTime() + ",跟服务上轨迹时长差值：" + Math.abs(timeDur) + "秒");
                        List<TrackPoint> pointList = TrackManager.getInstance().getDatabase().getTrackPoints(info.getTrackCreateTime());
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹补充上传 StartTime：" + info.getStartTime() + "   EndTime：" + info.getEndTime());
                        // The next track is started from this callback. On failure check_type
                        // stays empty, so a later comparison selects this track again.
                        ServiceLocator.getInstance().getStorage().uploadSupplementTrack(info, pointList, new HttpCallback() {
                            @Override
                            public void onResponse(String code, String msg) {
                                lastMatchIndex = matchIndex;
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹校验完成，状态" + code);
                                Log.e("onResume_try", "轨迹校验完成，状态1" + code);
                                TrackDataBase temp = TrackManager.getInstance().getDatabase();
                                if (temp != null) {
                                    Log.e("onResume_try", "轨迹校验完成，状态2" + code);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("check_type", "1");
                                    temp.updateTable("track", contentValues, " mzguid = ?", new String[]{info.getMzguid()});
                                    RunLogger.log("遗漏轨迹补传：本地轨迹: " + info.getTrackCreateTime() + ",完成校验");
                                }

                                uploadIndex++;
                                if (uploadIndex < localStatus.size()) {
                                    uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
                                }
                            }

                            @Override
                            public void onActionResponse(String result) throws IOException {
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹校验失败，服务器返回：" + errorMsg);
                                uploadIndex++;
                                if (uploadIndex < localStatus.size()) {
                                    uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
                                }
                            }
                        });
                    }
                    // Ends the search at the first match; each branch above has already moved the
                    // chain to the next track.
                    break;
                }
                lastMatchIndex = i;
            }

            // With no match the loop leaves lastMatchIndex at size - 1, so the chain advances;
            // with a match, found is true and this block is skipped.
            if (!found && lastMatchIndex == size - 1) {
                uploadIndex++;
                if (uploadIndex < localStatus.size()) {
                    uploadMissingTracks(serviceTrackCheckInfoStorages, localStatus);
                }
                Log.e("checkLocalAndService", "nosame2");
            }
        }
    }

}
