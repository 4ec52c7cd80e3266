/*
 * Prepares recorded tracks and heartbeats for the server and sends them as form posts through
 * HttpClient. Each upload method reads a TrackRecord, converts its compact yyyyMMddHHmmss times to
 * yyyy-MM-dd HH:mm:ss, turns metre distances into two-decimal kilometres and second durations into
 * two-decimal hours, and packs points as six-string arrays. An upload returns 0 without posting
 * when the record or session token is missing. uploadTrackV2 first runs checkTrackDuration, which
 * can rewrite a record's end time and duration both in the object and in the local track table,
 * and both heartbeat paths share one builder that masks positions outside the cached service
 * envelope.
 */
package com.zallabex.zmnmodule.track;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import app.map.geometry.Envelope;
import app.track.TrackDataBase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecord;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TrackUploader2 {
    /**
     * Repairs a record before upload. It returns without change on a null record, an empty create
     * time, or start and end times that are not 14 characters long. Any exception, such as a parse
     * failure, is printed and swallowed, so the upload still proceeds.
     */
    private void checkTrackDuration(TrackRecord trackRecord, List<TrackPoint> points) {
        try {
            if (trackRecord == null) {
                return;
            }
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "checkTackIsLongTime StartTime：" + trackRecord.getStartTime() + "   EndTime：" + trackRecord.getEndTime() + "   CreateTime:" + trackRecord.getTrackCreateTime() + " distance:" + trackRecord.getDistance() + " time:" + trackRecord.getTimeSum());
            String mTrackCreateTime = trackRecord.getTrackCreateTime();
            if (mTrackCreateTime == null || TextUtils.isEmpty(mTrackCreateTime)) {
                return;
            }
            String mStartTime = trackRecord.getStartTime();
            String mEndTime = trackRecord.getEndTime();
            long timeSum = trackRecord.getTimeSum();
            // Integer division, so 90000 s gives 25 hours and counts as over 24, while 86399 s
            // gives 23.
            long mHours = timeSum / 3600;
            if (mStartTime.length() != 14 || mEndTime.length() != 14) {
                return;
            }
            // The first eight characters are the yyyyMMdd day, so differing prefixes mean the
            // track ran past midnight.
            String startDay = mStartTime.substring(0, 8);
            String endDay = mEndTime.substring(0, 8);
            if (!startDay.equals(endDay)) {
                RunLogger.log("上传前检查到轨迹跨天了  trackCreateTime：" + mTrackCreateTime + "   mStartTime: " + mStartTime + "   mEndTime:" + mEndTime + "   timeSum:" + timeSum);
                SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // Clamps the end to the last second of the start day; a start at 22:00:00 gives a
                // new duration of 7199 seconds.
                String newEndTime = startDay + "235959";
                Date mStartDate = mSdf.parse(mStartTime);
                Date mEndDate = mSdf.parse(newEndTime);
                long time_sum = Math.abs((mEndDate.getTime() - mStartDate.getTime()) / 1000);
                ContentValues newValues = new ContentValues();
                newValues.put("endTime", newEndTime);
                newValues.put("xh_time_sum", time_sum);
                String[] args = {mTrackCreateTime};
                TrackDataBase db = TrackManager.getInstance().trackDataBase;
                if (db != null) {
                    // The row is matched by track_create_time, which is why an empty create time
                    // ends the method early.
                    db.updateTable("track", newValues, " track_create_time = ?", args);
                }
                RunLogger.log("上传前检查到轨迹跨天了,修改结束时间以及轨迹时间 newEndTime：" + newEndTime + "   xh_time_sum: " + time_sum);
                trackRecord.setEndTime(newEndTime);
                trackRecord.setTimeSum(time_sum);
            }
            // Uses mHours, timeSum and mEndTime as read before any midnight clamp above, not the
            // clamped values.
            if (mHours > 24 || timeSum <= 0) {
                RunLogger.log("上传前检查到超长轨迹  trackCreateTime：" + mTrackCreateTime + "   mStartTime: " + mStartTime + "   mEndTime:" + mEndTime + "   timeSum:" + timeSum);
                SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date mStartDate = mSdf.parse(mStartTime);
                Date mEndDate = mSdf.parse(mEndTime);
                // Difference in milliseconds; updateTrackTime converts it to seconds before
                // writing to the table.
                double mTimeSum = mEndDate.getTime() - mStartDate.getTime();
                trackRecord.setTimeSum((long) mTimeSum);
                updateTrackTime(mTrackCreateTime, mTimeSum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 秒转时
     *
     * @param second 秒
     * @return 时
     */
    public static String toHours(long second) {
        // Float division, so 5400 seconds gives "1.5"; callers pass the result through
        // formatTwoDecimals.
        float f = second / (float) 3600.0;
        return f + "";
    }


    /**
     * Sends a finished track to uploadTrack.do, including only points of type 2 and the
     * managed-area time and distance. Returns 0 when the record is null or no token is stored,
     * otherwise the value of postFormAsync.
     */
    public int uploadTrack(TrackRecord trackRecord, List<TrackPoint> points, HttpCallback callback) {
        RunLogger.log("执行uploadTrack");
        if (trackRecord == null) {
            return 0;
        }

        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();

        String trackId;
        String startTime = "";
        String endTime = "";
        if (trackRecord != null) {
            trackId = trackRecord.getTrackId();
            builder.addParam("trackId", trackId + "");

            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换前 StartTime：" + trackRecord.getStartTime() + "   EndTime：" + trackRecord.getEndTime() + "   CreateTime:" + trackRecord.getTrackCreateTime());
            startTime = formatTrackTime(trackRecord.getStartTime());
            endTime = formatTrackTime(trackRecord.getEndTime());
            // The distance goes through BigDecimal and longValue, which drops the fraction, so
            // 12340.9 becomes 12340 and then "12.34" km.
            BigDecimal bigDecimal = new BigDecimal(trackRecord.getDistance());
            long longDis = bigDecimal.longValue();
            String disKm = formatKm(longDis);
            disKm = formatTwoDecimals(disKm);
            builder.addParam("distance", disKm);
            builder.addParam("time", formatTwoDecimals(toHours(trackRecord.getTimeSum())));
        } else {

            startTime = formatTrackTime("00000000000000");
            endTime = formatTrackTime("00000000000000");
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换后  StartTime：" + startTime + "   EndTime：" + endTime + "   CreateTime:" + trackRecord.getTrackCreateTime());


        //记录的时长大于结束时间减去开始时间时，改用两者之差作为时长
        try {
            // Recomputes the duration from the formatted times: 10:00:00 to 11:30:00 gives 5400 s.
            // If the stored timeSum is larger, say 6000, a second time parameter of "1.50" is
            // added; a zero difference leaves only the stored value.
            long startTimes = parseDateTime(startTime);
            long endTimes = parseDateTime(endTime);
            int timeSum = (int) ((endTimes - startTimes) / 1000);
            if (trackRecord.getTimeSum() > timeSum && timeSum != 0) {
                builder.addParam("time", formatTwoDecimals(toHours(timeSum)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The token is checked only after the builder is partly filled; on an empty token nothing
        // is sent.
        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        builder.addParam("token", token);
        builder.addParam("startTime", startTime);
        builder.addParam("endTime", endTime);
        builder.addParam("placeName", trackRecord.getPlaceName());
        // Names the order of the six values in each point array built below.
        builder.addParam("pointModel", "position,time,speed,altitude,direction");

        if (!TextUtils.isEmpty(trackRecord.getManageAreaTime())) {//管理区域的时间和距离
            // The managed-area time is a seconds string; a non-numeric value makes Long.parseLong
            // throw, and this is not caught here.
            long manageTime = Long.parseLong(trackRecord.getManageAreaTime());
            builder.addParam("manageAreaTime", formatTwoDecimals(toHours(manageTime)));
        }
        BigDecimal bigDecimal = new BigDecimal(trackRecord.getManageAreaDistance());
        long longDis = bigDecimal.longValue();
        String disKm = formatKm(longDis);
        disKm = formatTwoDecimals(disKm);
        builder.addParam("manageAreaDistance", disKm);

        com.google.gson.Gson serializer = new com.google.gson.Gson();
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        if (points != null && !points.isEmpty()) {
            for (TrackPoint point : points) {
                // Only points whose type is 2 are sent; an empty or null list still sends "[]".
                if (point.getType() == 2) {
                    String p_Time = formatTrackTime(point.getTime());
                    array.add(serializer.toJsonTree(new String[]{
                            point.getLongitude() + "",
                            point.getLatitude() + "",
                            p_Time + "",
                            point.getSpeed() + "",
                            point.getAltitude() + "",
                            point.getDirection() + ""
                    }));
                }
            }
        }
        builder.addParam("points", array.toString());
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("uploadTrack.do");
        builder.setCallback(callback);
        final HttpRequest request = builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始上传轨迹  startTime:" + startTime + "   endTime:" + endTime + "   CreateTime:" + trackRecord.getTrackCreateTime());
        return HttpClient.getInstance().postFormAsync(request);
    }


    /**
     * Same shape as uploadTrack, but posts to v2/uploadTrack.do with trackType, sends points of
     * every type, and sends neither pointModel nor managed-area values.
     */
    public int uploadTrackV2(TrackRecord trackRecord, List<TrackPoint> points, HttpCallback callback) {
        //检查轨迹是否跨天或时长过长
        checkTrackDuration(trackRecord, points);
        RunLogger.log("执行uploadTrack");
        if (trackRecord == null) {
            return 0;
        }
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
        String trackId;
        String startTime = "";
        String endTime = "";
        if (trackRecord != null) {
            trackId = trackRecord.getTrackId();
            builder.addParam("trackId", trackId + "");

            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换前 StartTime：" + trackRecord.getStartTime() + "   EndTime：" + trackRecord.getEndTime() + "   CreateTime:" + trackRecord.getTrackCreateTime() + " distance:" + trackRecord.getDistance() + " time:" + trackRecord.getTimeSum());
            startTime = formatTrackTime(trackRecord.getStartTime());
            endTime = formatTrackTime(trackRecord.getEndTime());

            BigDecimal bigDecimal = new BigDecimal(trackRecord.getDistance());
            long longDis = bigDecimal.longValue();
            String disKm = formatKm(longDis);
            disKm = formatTwoDecimals(disKm);
            builder.addParam("distance", disKm);
            builder.addParam("time", formatTwoDecimals(toHours(trackRecord.getTimeSum())));
        } else {

            startTime = formatTrackTime("00000000000000");
            endTime = formatTrackTime("00000000000000");
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换后  StartTime：" + startTime + "   EndTime：" + endTime + "   CreateTime:" + trackRecord.getTrackCreateTime());

        //记录的时长大于结束时间减去开始时间时，改用两者之差作为时长
        try {

            long startTimes = parseDateTime(startTime);
            long endTimes = parseDateTime(endTime);
            int timeSum = (int) ((endTimes - startTimes) / 1000);

            if (trackRecord.getTimeSum() > timeSum && timeSum != 0) {
                builder.addParam("time", formatTwoDecimals(toHours(timeSum)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        builder.addParam("token", token);
        builder.addParam("startTime", startTime);
        builder.addParam("endTime", endTime);

        builder.addParam("placeName", trackRecord.getPlaceName());
        builder.addParam("trackType", trackRecord.getTrackType() + "");

        com.google.gson.Gson serializer = new com.google.gson.Gson();
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        if (points != null && !points.isEmpty()) {
            for (TrackPoint point : points) {

                String p_Time = formatTrackTime(point.getTime());
                array.add(serializer.toJsonTree(new String[]{
                        point.getLongitude() + "",
                        point.getLatitude() + "",
                        p_Time + "",
                        point.getSpeed() + "",
                        point.getAltitude() + "",
                        point.getDirection() + ""
                }));

            }
        }
        builder.addParam("points", array.toString());
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("v2/uploadTrack.do");
        builder.setCallback(callback);
        final HttpRequest request = builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始上传轨迹  startTime:" + startTime + "   endTime:" + endTime + "   CreateTime:" + trackRecord.getTrackCreateTime());
        return HttpClient.getInstance().postFormAsync(request);
    }


    /**
     * Takes a millisecond difference; its absolute value is converted to seconds and written as
     * xh_time_sum. For example 100,000,000 ms is 100000 s, about 27.8 h, so 7200 s is stored
     * instead.
     */
    private void updateTrackTime(String trackCreateTime, double timeSum) {
        double trackTime = Math.abs(timeSum) / 1000;
        //加个限制，如果新的时长超过24小时，那么就修改为2小时
        ContentValues newValues = new ContentValues();
        if (trackTime / 3600 > 24) {
            // 7200 seconds, the two hours named in the comment above.
            int twoHour = 60 * 120;
            newValues.put("xh_time_sum", twoHour);
        } else {
            newValues.put("xh_time_sum", trackTime);
        }
        TrackDataBase db = TrackManager.getInstance().trackDataBase;
        RunLogger.log("上传前检查到超长轨迹  修改轨迹时长  xh_time_sum：" + trackTime);
        if (db != null) {
            db.updateTable("track", newValues, " track_create_time = ?", new String[]{
                    trackCreateTime
            });
        }
    }


    /**
     * 把字符串类型转成时间
     *
     * @param time   字符串类型的时间
     * @param format 字符串类型的时间的格式
     * @return 转成millis时间
     */
    public static long parseTimeMillis(String time, String format) {

        if (TextUtils.isEmpty(time) || TextUtils.isEmpty(format)) {
            return System.currentTimeMillis();
        }

        SimpleDateFormat mSdf = new SimpleDateFormat(format);
        Date mDate = null;
        try {

            if (!TextUtils.isEmpty(time)) {
                mDate = mSdf.parse(time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return System.currentTimeMillis();
        }

        if (mDate == null) {
            return System.currentTimeMillis();
        }

        return mDate.getTime();
    }

    /**
     * 格式化为**时**分**秒的格式
     *
     * @param time 秒
     * @return String
     */
    public static String formatDuration(long time) {
        // Narrows to int, then splits: 3725 gives "1时2分5秒", 65 gives "1分5秒", and 5 gives "5秒".
        Integer seconds = (int) time;
        Integer h = seconds / 3600;
        Integer m = seconds % 3600 / 60;
        Integer s = seconds % 3600 % 60;
        if (h == 0 && m == 0) {
            return s.toString() + "秒";
        } else if (h == 0) {
            return m.toString() + "分" + s.toString() + "秒";
        }
        return h.toString() + "时" + m.toString() + "分" + s.toString() + "秒";
    }

    /**
     * 格式化
     *
     * @param dis 米
     * @return 公里
     */
    public static String formatDistance(long dis) {
        // Metres to kilometres with two decimals and a unit suffix: 1500 gives "1.50公里".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        double f = dis / 1000.0;
        String result = decimalFormat.format(f);
        return result + "公里";
    }

    /**
     * 格式化轨迹时间
     *
     * @param time 轨迹时间
     * @return yyyy-MM-dd HH:mm:ss 格式的时间，无法解析时原样返回
     */
    public static String formatTrackTime(String time) {
        // A 14-digit yyyyMMddHHmmss value gains dashes and colons; empty or unparsable input is
        // returned unchanged.
        SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date mDate = null;
        try {
            synchronized (mSdf) {
                if (!TextUtils.isEmpty(time)) {
                    mDate = mSdf.parse(time);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (mDate == null) {
            return time;
        }
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        synchronized (mFormat) {
            time = mFormat.format(mDate);
        }
        return time;
    }

    /**
     * 发送心跳包
     *
     * @param distance 当前轨迹距离
     * @param time     当前轨迹时间
     * @param callback 回调
     */
    public int sendHeartBeat(final String distance, final String time, HttpCallback callback) {
        // Asynchronous heartbeat that carries the current track's distance and time and hands the
        // reply to the callback.
        final HttpRequest request = buildHeartBeatRequest(distance, time, callback);
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始上传当前位置,获取通知公告信息");
        Log.e("heartBeat", "heartBeat: ");
        return HttpClient.getInstance().postFormAsync(request);
    }

    /**
     * 同步发送心跳并返回服务器响应
     */
    public String fetchNoticeInfo() {
        // Sends the same heartbeat with distance and time set to "0" and no callback, and returns
        // the response text of postFormSync.
        HttpRequest request = buildHeartBeatRequest("0", "0", null);
        return HttpClient.getInstance().postFormSync(request);
    }

    /**
     * 格式化小数点
     *
     * @param distance distance
     * @return String
     */
    public static String formatTwoDecimals(String distance) {
        // Any failure, including null or non-numeric input, yields "0". Parsing goes through
        // float, so "1.5" becomes "1.50".
        String result = "0";
        try {

            DecimalFormat decimalFormat = new DecimalFormat("#0.00");

            Float f = Float.parseFloat(distance);
            result = decimalFormat.format(f);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Inclusive bounding-box test against the envelope supplied by LocationCache.
     */
    private boolean isInServiceArea(double latitude, double longitude) {
        Envelope envelope = LocationCache.getInstance().createDefaultLocation();
        return latitude >= envelope.getMinLatitude() && latitude <= envelope.getMaxLatitude()
                && longitude >= envelope.getMinLongitude() && longitude <= envelope.getMaxLongitude();
    }

    /**
     * 格式化公里
     *
     * @param dis 米
     * @return 公里
     */
    public static String formatKm(long dis) {
        // Same conversion as formatDistance without the unit, so 1500 gives "1.50".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        double f = dis / 1000.0;
        return decimalFormat.format(f);
    }

    /**
     * 将yyyy-MM-dd HH：mm：ss转成时间戳
     *
     * @param dateTime dateTime
     */
    public long parseDateTime(String dateTime) throws ParseException {
        // Returns 0 for empty input. Parse errors are caught inside and also give 0, so the
        // declared ParseException is not thrown by this body.
        if (TextUtils.isEmpty(dateTime)) {
            return 0;
        }
        long time = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            time = simpleDateFormat.parse(dateTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Shared by both heartbeat paths. A position outside the service envelope is sent as -1,-1,
     * and the pair is written latitude first, unlike track points, which put longitude first.
     */
    private HttpRequest buildHeartBeatRequest(final String distance, final String time, HttpCallback callback) {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
        builder.addParam("token", UserSession.getInstance().getToken());

        double lat = LocationCache.getInstance().getLatitude();
        double lon = LocationCache.getInstance().getLongitude();
        boolean inService = isInServiceArea(lat, lon);
        if (!inService) {
            lat = -1;
            lon = -1;
        }
        builder.addParam("position", "[" + lat + "," + lon + "]");
        builder.addParam("distance", distance);
        builder.addParam("time", time);
        // Status carries the interval from the session-level TrackManager, a different class from
        // the imported app.track.TrackManager.
        builder.addParam("status", com.zallabex.zmnmodule.manager.session.TrackManager.getInstance().getInterval() + "");
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("heartBeat.do");
        builder.setCallback(callback);
        return builder.build();
    }

    /**
     * Supplementary upload to ServerUrls.trackModifyPath. Like uploadTrack it sends only type 2
     * points with pointModel, but it omits placeName and the managed-area values, and it catches
     * only ParseException around the duration check.
     */
    public int uploadSupplementTrack(TrackRecord trackRecord, List<TrackPoint> points, HttpCallback callback) {
        if (trackRecord == null) {
            return 0;
        }
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
        String startTime = "";
        String endTime = "";
        if (trackRecord != null) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换前 StartTime：" + trackRecord.getStartTime() + "   EndTime：" + trackRecord.getEndTime());
            builder.addParam("trackId", trackRecord.getTrackId() + "");
            startTime = formatTrackTime(trackRecord.getStartTime());
            endTime = formatTrackTime(trackRecord.getEndTime());
            BigDecimal bigDecimal = new BigDecimal(trackRecord.getDistance());
            long longDis = bigDecimal.longValue();
            String disKm = formatKm(longDis);
            disKm = formatTwoDecimals(disKm);
            builder.addParam("distance", disKm);
            builder.addParam("time", formatTwoDecimals(toHours(trackRecord.getTimeSum())));
        } else {
            startTime = formatTrackTime("00000000000000");
            endTime = formatTrackTime("00000000000000");
        }

        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "上传轨迹 时间转换后 StartTime：" + startTime + "   EndTime：" + endTime);


        //记录的时长大于结束时间减去开始时间时，改用两者之差作为时长
        try {
            long startTimes = parseDateTime(startTime);
            long endTimes = parseDateTime(endTime);
            int timeSum = (int) ((endTimes - startTimes) / 1000);
            if (trackRecord.getTimeSum() > timeSum && timeSum != 0) {
                builder.addParam("time", formatTwoDecimals(toHours(timeSum)));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        String token = UserSession.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return 0;
        }
        builder.addParam("token", token);
        builder.addParam("startTime", startTime);
        builder.addParam("endTime", endTime);
        builder.addParam("pointModel", "position,time,speed,altitude,direction");
        com.google.gson.Gson serializer = new com.google.gson.Gson();
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        if (points != null && !points.isEmpty()) {
            for (TrackPoint point : points) {
                if (point.getType() == 2) {
                    String p_Time = formatTrackTime(point.getTime());
                    array.add(serializer.toJsonTree(new String[]{
                            point.getLongitude() + "",
                            point.getLatitude() + "",
                            p_Time + "",
                            point.getSpeed() + "",
                            point.getAltitude() + "",
                            point.getDirection() + ""
                    }));
                }
            }
        }
        builder.addParam("points", array.toString());
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath(ServerUrls.trackModifyPath);
        builder.setCallback(callback);
        final HttpRequest request = builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始补充上传轨迹");
        return HttpClient.getInstance().postFormAsync(request);
    }
}
