/*
 * Uploads stored business records and recorded tracks to the server, running business uploads on
 * one background thread. Track upload picks recent tracks of the logged-in user whose commit state
 * is -1, skips the one the recorder currently holds and ones started too recently, and turns the
 * center of each track's points into a place name with an HTTP reverse-geocoding call. It then
 * sends the track with its points. The result is written back to the track table as a commit state
 * and place name, so failed tracks stay at -1 and can be picked again. The static currentPlaceName
 * is shared and overwritten by every lookup.
 */
package com.zallabex.zmnmodule.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.common.TimeValidator;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.drawable.DateUtils;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.draderio.core.action.ActionListener;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.utils.weight.TrackUploadService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.track.TrackDataBase;
import app.track.TrackPoint;
import app.track.TrackRecord;
import app.track.TrackRecorder;

public class TrackUploader {

    /**
     * Each path in locateAndUpload sets this before copying it onto the track, so its value
     * matters only between those two steps.
     */
    private static String currentPlaceName = "";
    /**
     * Created on the first startAutoUpload call; being single-threaded, queued routines run one
     * after another, never in parallel.
     */
    private static ExecutorService uploadExecutor;

    /**
     * Only business records are uploaded here; autoUploadTracks is not called from this routine.
     */
    static void runUploadRoutine() {
        //上传业务数据
        uploadBusinessContents();
    }

    public static void startAutoUpload() {
        if (uploadExecutor == null) {
            uploadExecutor = Executors.newSingleThreadExecutor();
        }
        // Each call queues one more run of the routine, even if an earlier run is still waiting.
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runUploadRoutine();
            }
        });
    }


    public static void autoUploadTracks() {

        String user_phone_num = UserSession.getInstance().getUser().getUser_phone_num();
        RunLogger.log("user_phone_num:" + user_phone_num);
        // Without a phone number there is no user to match tracks against, so nothing is uploaded.
        if (TextUtils.isEmpty(user_phone_num)) {
            return;
        }

        // The interval constant is multiplied by 86,400,000 ms, so it counts days: a value of 7
        // gives a cutoff of now minus 604,800,000 ms. It is written as fixed-width yyyyMMddHHmmss
        // digits, largest unit first, so text comparison follows time order for values in that
        // layout.
        String minCreateTime = DateUtils.formatTime(System.currentTimeMillis() - Constants.pollIntervalSec * 3600 * 24 * 1000, "yyyyMMddHHmmss");

        // 转义单引号，避免拼接 SQL 出错
        String escapedPhoneNum = user_phone_num.replace("'", "''");
        // Selects this user's tracks created after the cutoff with commit state -1, which is also
        // the value uploadTrack writes back on failure.
        List<TrackRecord> autoUploadRecords = TrackManager.getInstance().getDatabase().queryTracks("SELECT * FROM track where user_phone_num = '" +
                escapedPhoneNum +
                "' and xh_is_commited = '-1' and track_create_time > '" + minCreateTime + "'");


        if (autoUploadRecords.isEmpty() || autoUploadRecords.size() == 0) {
            return;
        }
        for (TrackRecord trackRecord : autoUploadRecords) {
            if (trackRecord == null) {
                continue;
            }

            // Only records with record mode 1 and zero points are passed over. Any other mode, or
            // mode 1 with points, goes on to the checks and the upload.
            if ((trackRecord == null || (trackRecord.getRecordMode() != 1 || trackRecord.getPointCount() != 0))) {
                final String tag = trackRecord.getCreateTime();
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "autoUploadTrack StartTime：" + trackRecord.getStartTime() + "   EndTime：" + trackRecord.getEndTime() + "    CreateTime:" + trackRecord.getCreateTime());
                if (trackRecord == null || PhoneUtil.isEmpty(tag)) {
                    continue;
                }

                RunLogger.log("TrackStatusManager.getBlueToothStateManage().getTrackCreateTime():" + TrackManager.getInstance().getTrackTag());
                final String currentCreateTime = TrackRecorder.getInstance().currentTrack.getTrackCreateTime();
                RunLogger.log("trackCreateTime1:" + currentCreateTime);
                // A record whose create time equals that of the recorder's current track is
                // skipped, compared case-insensitively.
                if (currentCreateTime != null && tag.equalsIgnoreCase(currentCreateTime)) {
                    continue;
                }
                /**
                 * 根据开始时间判断轨迹距今是否过近，此时的数据不要传到后台去
                 */
                if (isRecentTrack(trackRecord.getCreateTime(),trackRecord)) {
                    // isRecentTrack has already deleted such a track from the database, so later
                    // queries will not return it either.
                    continue;
                }

                // Each record that passes every check goes on to place-name lookup and upload,
                // which report back through callbacks.
                locateAndUpload(trackRecord, tag);
            }
        }
    }

    /**
     * Returns {total time, total distance}, summed over tracks whose create time starts with the
     * first eight characters of the current track tag. Both stay 0 when the database is missing,
     * the tag is empty or not longer than eight characters, or no row comes back.
     */
    public static int[] queryTodayTotals() {
        int[] counts = new int[2];

        TrackDataBase dataBase = TrackManager.getInstance().getDatabase();
        if (dataBase == null) {
            return counts;
        }

        Cursor cursor = null;
        String currentCreateTime = TrackManager.getInstance().getTrackTag();
        if (!TextUtils.isEmpty(currentCreateTime) && currentCreateTime.length() > 8) {
            cursor = dataBase
                    .rawQuery("SELECT sum(xh_time_sum) as totalTime,sum(distance) as totalDistance  FROM track where track_create_time  like '" + currentCreateTime.substring(0, 8) + "%' ", null);
            if (cursor == null) {
                return counts;
            }

            // An aggregate without GROUP BY yields one row, so only the first row is read.
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("totalTime");
                int columnIndexDistance = cursor.getColumnIndex("totalDistance");
                counts[0] = cursor.getInt(columnIndex);
                counts[1] = cursor.getInt(columnIndexDistance);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return counts;
    }

    /**
     * Lists the business records to retry: those with one of two upload status strings, inserted
     * after the cutoff, excluding business key ZNRZ. A query error is logged and yields an empty
     * list.
     */
    private static List<BusinessContentBean> queryUnuploadedBusiness() {
        List<BusinessContentBean> contentBeans = new ArrayList<BusinessContentBean>();
        // Uses the same day-based cutoff as autoUploadTracks, but with retryIntervalSec and a
        // dashed yyyy-MM-dd HH:mm:ss layout for comparing against insertDate as text.
        String minCreateTime = DateUtils.formatTime(System.currentTimeMillis() - Constants.retryIntervalSec * 3600 * 24 * 1000, "yyyy-MM-dd HH:mm:ss");
        String sql = "SELECT * FROM TABLE_BUSINESS_CONTENT WHERE  (uploadLoadStatus = '-1_-2_-2_1' OR uploadLoadStatus ='-1_-2_-2_3')  " +
                "and  " +
                "insertDate > '" + minCreateTime + "'" +
                "  and  bnusinessKey !=  'ZNRZ'";
        try {
            contentBeans = DatabaseManager.getInstance().getBusinessContentDao().queryRaw(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentBeans;
    }

    private static void uploadBusinessContents() {
        List<BusinessContentBean> contentBeans = queryUnuploadedBusiness();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "自动上传事件总记录数：" + contentBeans.size());
        if (!contentBeans.isEmpty() && contentBeans.size() != 0) {
            // Without a token the routine only starts a login and returns, leaving the pending
            // records for a later run.
            if(TextUtils.isEmpty(UserSession.getInstance().getToken())){
                new LoginManager().login();
                return;
            }
            for (BusinessContentBean bean : contentBeans) {
                // Each record is handed to TrackUploadService; this method does not change any
                // record's status itself.
                TrackUploadService.getInstance().upload(bean);
            }
        }
    }

    /**
     * Resolves a place name from the center of the track's recorded points, then uploads. Each
     * branch ends in uploadTrack, directly or from the HTTP callback, with a place name that stays
     * empty when none could be found.
     */
    private static void locateAndUpload(final TrackRecord trackRecord, final String tag) {
        List<GeoPoint> points = TrackRecorder.getInstance().getGeoPoints(tag);
        if (points.size() > 0) {
            // The first point's coordinate system is used for the whole list, so all points are
            // taken to share it.
            CoordinateSystem coordSystem = points.get(0).getCoordinateSystem();
            CoordinateList coordList = new CoordinateList(coordSystem);
            coordList.addPoints(points);
            GeoPoint pt = coordList.getCenter().toGeoPoint();
            if (pt != null) {
                double lon = pt.getLongitude();
                double lat = pt.getLatitude();
                // A zero or -1 in either coordinate marks the center as unusable; the track is
                // still uploaded, with a fixed marker text set in the else branch below.
                if (lon !=0 && lon != -1 && lat !=0 && lat != -1) {


                    //没有网络不调网络接口
                    if (!NetworkUtils.isNetworkConnected()) {
                        currentPlaceName = "没有网络";
                        trackRecord.setPlaceName(currentPlaceName);
                        uploadTrack(trackRecord, tag);
                    } else {
                        // For lon 116.4 and lat 39.9 this gives
                        // postStr={'lon':116.4,'lat':39.9,'ver':1}, with the token from app
                        // settings appended as tk.
                        String postParam = "'lon':" + lon + "," + "'lat':" + lat + ",'ver':1";

                        String strUrl = ServerUrls.geocoderUrl + "?postStr={" + postParam + "}&type=geocode&tk="
                                + AppSettings.getInstance().getPreferenceString("TIANDITU_TOKEN");
                        HttpClient.getInstance().fetchHtml(strUrl, new HttpCallback() {
                            @Override
                            public void onResponse(String status, String extra) {
                                // Resetting first means the name stays empty in two cases: a 200
                                // reply without status 0 and a non-empty formatted_address, or an
                                // error body matched by none of the texts below.
                                currentPlaceName = "";
                                if (status.equals("200")) {
                                    if (!TextUtils.isEmpty(extra)) {
                                        JSONObject response = JSON.parseObject(extra);
                                        if (response.containsKey("status") && ((String) response.get("status")).equals("0")) {
                                            if (response.containsKey("result")) {
                                                JSONObject result = (JSONObject) response.get("result");
                                                if (result.containsKey("formatted_address")) {
                                                    String address = (String) result.get("formatted_address");
                                                    if (!TextUtils.isEmpty(address)) {
                                                        currentPlaceName = address;
                                                        // 缓存解析出的地址
                                                        LocationCache.getInstance().setAddress(currentPlaceName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(extra)) {
                                        // Error bodies are matched against fixed substrings in
                                        // order, and only the first match sets a message.
                                        if (extra.contains("非法Key") || extra.contains("{请到API控制台重新申请Key")) {
                                            currentPlaceName = "未获取有效位置,请检查天地图秘钥配置";
                                        } else if (extra.contains("no Route matched with those values")) {
                                            currentPlaceName = "未获取有效位置,天地图接口路径不对";
                                        } else if (extra.contains("IP不匹配")) {
                                            currentPlaceName = "未获取有效位置,请检查天地图控制台配置的ip白名单";
                                        } else if (extra.contains("权限类型错误")) {
                                            currentPlaceName = "未获取有效位置,请使用浏览器端访问";
                                        }
                                    }
                                }
                                trackRecord.setPlaceName(currentPlaceName);
                                uploadTrack(trackRecord, tag);
                            }

                            @Override
                            public void onFailure(String msg) {
                                currentPlaceName = "";
                                trackRecord.setPlaceName(currentPlaceName);
                                uploadTrack(trackRecord, tag);
                            }

                            @Override
                            public void onActionResponse(String response) throws IOException {

                            }
                        });
                    }
                } else {

                    currentPlaceName = "中心点异常";
                    trackRecord.setPlaceName(currentPlaceName);
                    uploadTrack(trackRecord, tag);
                }
            } else {
                currentPlaceName = "";
                trackRecord.setPlaceName(currentPlaceName);
                uploadTrack(trackRecord, tag);
            }
        } else {
            currentPlaceName = "";
            trackRecord.setPlaceName(currentPlaceName);
            uploadTrack(trackRecord, tag);
        }
    }




    /**
     * Parses the track's start time as yyyyMMddHHmmss. When less than reportIntervalSec seconds
     * plus one second have passed, it deletes the track keyed by strTrackTime and returns true. A
     * null or invalid start time, or any exception, returns false and keeps the track. With
     * reportIntervalSec 60, a track started 50 s ago gives 50,000 < 61,000 and is deleted.
     */
    public static boolean isRecentTrack(String strTrackTime, TrackRecord trackRecord) {
        try {

            String trackEndTime = trackRecord.getStartTime();
            if (trackEndTime != null && TimeValidator.isValid(trackEndTime)) {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式

                Date endDate = df.parse(trackEndTime);
                long endTime = endDate.getTime();
                long now = new java.util.Date().getTime();
                if ((now - endTime)< (Constants.reportIntervalSec*1000+1*1000)) {
                    TrackManager.getInstance().getDatabase().deleteTrack(strTrackTime);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both callbacks store the place name set on the track before this call, the one the upload
     * sends.
     */
    private static void uploadTrack(final TrackRecord trackRecord, final String tag) {
        // Points come from the track database by tag, while locateAndUpload took the recorder's
        // geo points for the same tag.
        List<TrackPoint> points = TrackManager.getInstance().getDatabase().getTrackPoints(tag);
        final String placeName = trackRecord.getPlaceName();

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "autoUploadTrack StartTime2：" + trackRecord.getStartTime() +
                "   EndTime：" + trackRecord.getEndTime() + "    CreateTime:" + trackRecord.getCreateTime());
        ServiceLocator.getInstance().getStorage().uploadTrackV2(trackRecord, points, new HttpCallback() {
            @Override
            public void onResponse(String status, String response) {

                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹上传完成，状态" + status);

                // Only status "0" counts as success; any other status leaves the commit state as
                // it was, so the track keeps -1 and can be selected again.
                switch (status) {
                    case "0": {
                        TrackDataBase dataBase = TrackManager.getInstance().getDatabase();
                        if (dataBase != null) {
                            // Commit state 1 takes the track out of the -1 selection in
                            // autoUploadTracks.
                            dataBase.updateCommitState(tag, 1); // 上传成功
                            ContentValues values = new ContentValues();
                            values.put("placeName", placeName);
                            dataBase.updateTable("track", values, " track_create_time = ?", new String[]{tag});
                        }
                        // The listener is told only after a successful upload, once the database
                        // update is done.
                        ActionListener trackInfoLis = TrackManager.getInstance().getTrackInfo();
                        if (trackInfoLis != null)
                            trackInfoLis.onAction();
                        break;
                    }
                    default: break;
                }
            }

            @Override
            public void onFailure(String message) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "轨迹上传失败，服务器返回：" + message);
                // Writing -1 back keeps the track selectable on later runs while its create time
                // is still within the cutoff.
                TrackManager.getInstance().getDatabase().updateCommitState(tag, -1);
                TrackDataBase dataBase = TrackManager.getInstance().getDatabase();
                if (dataBase != null) {
                    ContentValues values = new ContentValues();
                    values.put("placeName", placeName);
                    dataBase.updateTable("track", values, " track_create_time = ?", new String[]{tag});
                }
            }

            @Override
            public void onActionResponse(String response) throws IOException {

            }
        });
    }
}
