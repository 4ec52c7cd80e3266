/*
 * Records a location track. addLocationPoint passes each Android fix through bounds, accuracy,
 * speed, ordering, interval and smoothed-average checks, then classifies it. It adds to a rounded
 * running distance and a count of elapsed seconds, and returns a TrackPoint that saveTrackPoint
 * writes to a database, to files or to both, depending on the static storageMethod. startTrack
 * opens the current track and loadStartTime copies its start time; endTrack closes it and
 * resetTrack clears all per-track state. The singleton from getInstance carries this state between
 * calls, and resetTrack drops it outside file-only mode so the next getInstance builds a fresh
 * recorder. The constructor resumes an open track from saved settings through restoreTrack.
 */
package app.track;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.TimeUtils;

import app.map.geometry.util.GeoUtils;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.geometry.simplify.PointList;
import lib.core.base.kit.app.common.format.FormatUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class TrackManager {
    /**
     * Filled lazily by getInstance with a TrackRecorder, and set back to null by resetTrack when
     * storage is not file-only.
     */
    public static TrackManager instance;
    /**
     * Static, so every instance reads the same mode. Only endTrack, saveTrackPoint and deleteTrack
     * handle the combined mode; other switches fall to their default and do nothing or return
     * empty results.
     */
    public static StorageMethod storageMethod = StorageMethod.TrackStorageMethod_DB;

    private long trackStartTime;
    private long trackEndTime;
    /**
     * trackDuration and trackDurationSum both hold whole seconds from trackStartTime to the last
     * update; only trackDurationSum is passed on to the database.
     */
    private long trackDuration;
    /**
     * Running distance in the units GeoUtils.calculateDistance returns, rounded to two decimals
     * after each accepted point.
     */
    private double trackDistance;
    private String trackCreateTime;
    private long trackDurationSum;
    private String projectName;
    Location lastLocation;
    private String userId;
    /**
     * Public and reused: setStatus replaces its whole content, so it holds the latest filter
     * outcome.
     */
    public StringBuilder statusMessage = new StringBuilder();
    /**
     * Accepted points except the first fix; later filters use its size to tell whether the track
     * already has points.
     */
    List<TrackPoint> trackPoints = new ArrayList<>();
    // 最近几个点的距离、精度、速度，用于平均值过滤
    private Queue<Double> distanceWindow = new LinkedList<>();
    private Queue<Float> accuracyWindow = new LinkedList<>();
    private Queue<Float> speedWindow = new LinkedList<>();
    /**
     * Flat list of alternating longitude and latitude in millionths of a degree, appended by
     * cacheCoordinate.
     */
    List<Integer> pointCoordinates = new ArrayList<>();
    /**
     * Incremented before each accepted point is built, so the first fix after resetTrack carries
     * index 0 and later points 1, 2 and so on.
     */
    private int pointIndex = 0;
    /**
     * Millisecond time of the last accepted point; 0 means none yet, and addLocationPoint then
     * takes the current fix time.
     */
    private long lastPointTime = 0;
    private GeoPoint lastPoint = null;
    /**
     * Reference point for the upload-distance test in classifyPoint.
     */
    private GeoPoint lastUploadPoint = null;
    private String currentTrackName;
    /**
     * Number of coordinate pairs in pointCoordinates at the last reduction.
     */
    private long uploadedCount = 0;

    /**
     * US symbols keep the decimal separator a dot, so Double.parseDouble can read the formatted
     * text back.
     */
    private DecimalFormat distanceFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));

    public boolean useFixedEndTime = false;

    //跳点最大距离
    public int maxJumpDistance = 500;
    //跳点最大时间间隔
    public int maxJumpTime = 5 * 60;

    /**
     * Points of the drawn track line: restored from the database by restoreTrack and extended by
     * addLocationPoint with in-bounds WGS84 points.
     */
    private ArrayList<GeoPoint> segmentPoints = new ArrayList<>();


    /**
     * Minimum gap in whole seconds between accepted fixes; it also keeps the speed division in
     * passesSmoothingFilter from dividing by zero.
     */
    private long minIntervalSeconds = 3;

    public void setFixedEndTime(boolean isUse)
    {
        useFixedEndTime = isUse;
    }

    public TrackDataBase trackDataBase = new TrackDataBase();
    public TrackFileStore trackFiles = new TrackFileStore();

    public enum StorageMethod {
        TrackStorageMethod_File, TrackStorageMethod_DB, TrackStorageMethod_File_And_DB
    }

    /**
     * Used by saveTrackPoint in file and combined modes.
     */
    private void saveToFile(TrackPoint g) {
        if (trackFiles != null) {
            trackFiles.writePoint(g);
        }
    }

    /**
     * Returns 0 while no upload reference exists.
     */
    private double distanceToLastUpload(GeoPoint g) {
        double d = 0;
        if (lastUploadPoint != null) {
            d = GeoUtils.calculateDistance(g, lastUploadPoint);
        }
        return d;
    }

    private void setStatus(String s) {
        statusMessage.delete(0, statusMessage.length());
        statusMessage.append(s);
    }

    /**
     * The null check runs under a lock on the class, so concurrent first calls create one
     * recorder; the field is read again after the lock is released.
     */
    public static TrackManager getInstance() {
        synchronized (TrackManager.class) {
            if (instance == null) {
                instance = new TrackRecorder();
            }
        }
        return instance;
    }


    /**
     * Falls back to the configured track directory only when both userId and projectName are
     * empty, so a project-scoped store keeps an empty user id.
     */
    private void fillUserId() {
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(projectName)) {
            userId = AppSettings.getInstance().getTrackDir();
        }
    }

    /**
     * Runs after startTrack has opened the backend and copies the backend's start time in
     * milliseconds and its create-time text; in combined mode nothing is copied.
     */
    private void loadStartTime() {
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                trackStartTime = trackDataBase.getStartMillis();
                RunLogger.log("轨迹startTimeLong = trackDataBase.getStartTimeLong();：trackDuration:" + trackStartTime);
                trackCreateTime = trackDataBase.getStartTime();
                break;
            case TrackStorageMethod_File:
                trackStartTime = trackFiles.getStartTimeMillis();
                RunLogger.log("轨迹startTimeLong = trackFiles.getStartTimeLong();：trackDuration:" + trackStartTime);
                trackCreateTime = trackFiles.getCreateTime();

                break;
            default:
                break;
        }
    }

    /**
     * init and createTrackName run only when no track name is set, so a resumed track keeps its
     * name; prepare runs on every start.
     */
    private void prepareFileTrack() {
        if (TextUtils.isEmpty(userId)) {
            userId = AppSettings.getInstance().getTrackDir();
        }
        if (TextUtils.isEmpty(currentTrackName)) {
            trackFiles.init(userId, projectName);
            currentTrackName = trackFiles.createTrackName();
        }
        trackFiles.prepare();

    }

    /**
     * Resumes only when settings say a track is open and the pattern is 0, meaning continue.
     */
    public TrackManager() {
        boolean _trackIsOpen = AppSettings.getInstance().getBoolean("TRACKISOPEN", false);
        //0：继续
        int _pattern=AppSettings.getInstance().getInt("track_setting_pattern", 0);
        if (_trackIsOpen && _pattern == 0) {//继续
            //恢复轨迹数据。
            restoreTrack(AppSettings.getInstance().getPreference("TRACKCREATETIME", ""));
        }
    }

    /**
     * An empty create time leaves the recorder untouched. The create time is used as the
     * database's create time, start time and track name, and the start is parsed from it. In the
     * continue pattern the distance sums each consecutive pair: for points A, B, C it adds AB and
     * BC. segmentPoints gets clones of A and B only, because the loop stops before the last point.
     * A single point gives a sum of 0.
     */
    public void restoreTrack(String trackcreatetime) {
        if (TextUtils.isEmpty(trackcreatetime))
            return;
        AppSettings _settings = AppSettings.getInstance();
        int _pattern = Integer.valueOf(_settings.getInt("track_setting_pattern", 0));
        trackDataBase.setTrackCreateTime(trackcreatetime);
        trackDataBase.setStartTime(trackcreatetime);
        trackDataBase.setTrackName(trackcreatetime);
        this.trackCreateTime = trackcreatetime;
        trackStartTime = TrackManager.parseTimeToMillis(trackCreateTime);
        RunLogger.log("initTrackDataBase trackcreatetime->" + trackcreatetime);
        double sumlength = 0;
        double tVal = 0d;
        List<GeoPoint> _geopoints = trackDataBase.getTrackLatLngs(trackCreateTime);
        if (_geopoints.size() > 0) {
            //继续巡护恢复点，手机逻辑
            if (_pattern == 0) {
                RunLogger.log("继续巡护恢复点，手机逻辑->" + trackcreatetime);
                for (int i = 0; i < _geopoints.size() - 1; i++) {
                    tVal = GeoUtils.calculateDistance(_geopoints.get(i), _geopoints.get(i + 1));
                    segmentPoints.add(_geopoints.get(i).clone());
                    sumlength = sumlength + tVal;
                }
            }
            // Set whenever any points exist, so with a pattern other than continue the distance
            // becomes 0.
            this.trackDistance = sumlength;
        }

    }


    /**
     * Only database mode writes anything. Start and end are parsed from yyyyMMddHHmmss text, and
     * their difference in seconds is stored with the current distance; an end 90 seconds after the
     * create time gives a sum of 90. Other modes return 0 with no side effects.
     */
    public int closeTrackAt(String endTime) {
        int i = 0;
        switch (storageMethod) {
            case TrackStorageMethod_DB: {
                this.trackStartTime = parseTimeToMillis(this.trackCreateTime);
                RunLogger.log("轨迹startTimeLong = formatConvert(startTime)：startTimeLong:" + this.trackStartTime);
                this.trackEndTime = parseTimeToMillis(endTime);
                RunLogger.log("轨迹startTimeLong = formatConvert(startTime)：endTimeLong:" + this.trackEndTime);
                this.trackDurationSum = (this.trackEndTime - this.trackStartTime) / 1000;
                // Points the database at the current track before the summary update, because
                // updateTrackSummary receives no track name.
                trackDataBase.setTrackCreateTime(currentTrackName);
                RunLogger.log("轨迹startTimeLong = formatConvert(startTime)：currentTrackName:" + currentTrackName);

                i = trackDataBase.updateTrackSummary(endTime, this.trackDistance, this.trackDurationSum);
                break;
            }
        }
        return i;
    }

    public void resetLastPointTime() {
        lastPointTime = 0;
    }

    /**
     * Clears every per-track field and window. Outside file-only mode it also closes the database
     * and drops the singleton, so later work goes through getInstance and a new recorder.
     */
    public void resetTrack() {
        trackPoints.clear();
        segmentPoints.clear();
        distanceWindow.clear();
        accuracyWindow.clear();
        speedWindow.clear();
        pointCoordinates.clear();
        trackStartTime = 0;
        RunLogger.log("轨迹startTimeLong=0：");
        trackEndTime = 0;
        trackDuration = 0;
        trackDistance = 0;
        trackCreateTime = "0";
        currentTrackName = "";
        lastPoint = null;
        lastLocation = null;
        lastPointTime = 0;
        lastUploadPoint = null;
        pointIndex = 0;
        uploadedCount = 0;
        if (storageMethod != StorageMethod.TrackStorageMethod_File) {
            if (trackDataBase != null) {
                trackDataBase.closeDatabase();
            }
            instance = null;// 重置instance。
        }

    }

    /**
     * With lastPoint cleared, the next fix with accuracy of at most 200 is taken as a new first
     * point.
     */
    public void resetDistance() {
        trackDistance = 0;
        lastPoint = null;
    }

    /**
     * Database mode returns the backend list as it is; file mode resolves the user id first;
     * combined mode returns an empty list.
     */
    public List<TrackRecord> getTracks() {
        List<TrackRecord> tracks = new ArrayList<>();
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                return trackDataBase.getAllTracks();
            case TrackStorageMethod_File:
                if (trackFiles != null) {
                    fillUserId();
                    tracks = trackFiles.loadTracks(userId, projectName);
                }
                break;
            default:
                break;
        }
        return tracks;
    }

    /**
     * Opens the backend track and records its name, then loadStartTime reads the start time the
     * backend holds.
     */
    public void startTrack() {
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                trackDataBase.startTrack();
                currentTrackName = trackDataBase.getTrackCreateTime();
                RunLogger.log("startTrack trackCreateTime ->"+currentTrackName);
                break;
            case TrackStorageMethod_File:
                prepareFileTrack();
                break;
            default:
                break;
        }
        loadStartTime();
    }

    /**
     * Logs the calling stack, thread and time, then closes according to storage mode, and always
     * finishes with resetTrack.
     */
    public void endTrack() {
        // 调用堆栈跟踪
        try {
            StackTraceElement[] traces = new Throwable().getStackTrace();
            StringBuilder builder = new StringBuilder();
            if (traces != null) {
                for (int i = 0; i < traces.length; i++) {
                    builder.append(traces[i].getClassName()).append(".").append(traces[i].getMethodName()).append("(").append(traces[i].getFileName()).append(":").append(traces[i].getLineNumber() + ")").append("\n");
                }
            }
            String line = builder.toString();
            // 当前线程
            String thread = Thread.currentThread().getName();
            String time = DateUtils.getCurrentTime();
            // 返回毫秒数。
            long timeStr = System.currentTimeMillis();
            RunLogger.log("time :  " + time + "   " + timeStr);
            RunLogger.log("当前线程：" + thread);
            RunLogger.log("堆栈信息：" + line);
        } catch (Exception ex) {
            RunLogger.log(Log.getStackTraceString(ex));
            RunLogger.log("setCoordinateSystem->" + ex.getMessage());

        }


        // Database and combined modes close through closeTrackAt, which writes only in database
        // mode; file mode deletes the track when it recorded no distance and no points.
        switch (storageMethod) {
            case TrackStorageMethod_DB:
            case TrackStorageMethod_File_And_DB:
                //使用固定结束时间时，设为创建当天23:59:59
                if (useFixedEndTime) {
                    // Keeps the yyyyMMdd prefix of the create time and appends 235959, so the end
                    // becomes the last second of the creation day.
                    String endTimeText = trackDataBase.getTrackCreateTime().substring(0, 8) + "235959";
                    closeTrackAt(endTimeText);
                } else {
                    closeTrackAt(formatTime(System.currentTimeMillis()));
                }
                break;
            case TrackStorageMethod_File:
                if (trackDistance == 0 && trackPoints.size() == 0) {
                    if (trackFiles != null) {
                        trackFiles.removeTrack(userId, projectName, currentTrackName);
                    }
                }
                break;
        }
        resetTrack();
    }

    // 将时间转换为毫秒
    public static long parseTimeToMillis(String timeStr) {
        // Parses yyyyMMddHHmmss in the device's default time zone; empty or unparseable text
        // yields 0.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            if (!TextUtils.isEmpty(timeStr)) {
                date = formatter.parse(timeStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    /**
     * Returns null for every rejected fix. The checks run in this order: bounds, accuracy above
     * 400, reported speed above 100, first-point capture, out-of-order time, gap under
     * minIntervalSeconds, gap under one second, unchanged position, smoothing, classification.
     * Only fixes that reach the end update distance, duration, lastPoint and lastPointTime. The
     * returned point is not stored here; saveTrackPoint writes it.
     */
    public TrackPoint addLocationPoint(Location location) {
        if (location == null) {
            return null;
        }
        // 不在四至内的，结束
        if (isValidPoint(new GeoPoint(CoordinateSystem.getWgs84(), location.getLongitude(), location.getLatitude()))) {
            return null;
        }
        long curTime = TimeUtils.normalizeTime(location.getTime());
        float speed = location.getSpeed();
        float accuracy = location.getAccuracy();
        String speedLog = "speedToLastPoint:" + "位置变化: " + location.getLongitude() + "  ," +
                location.getLatitude();
        RunLogger.log(speedLog);
        RunLogger.log(("轨迹：" + "位置变化: " + location.getLongitude() + "  ," +
                location.getAltitude()
                + ",  speed: " + speed + "    accuracy:" + accuracy));
        double altitude = location.getAltitude();
        double bearing = location.getBearing();
        // When a previous fix exists, the bearing is recomputed from this fix toward the previous
        // one, replacing the sensor bearing.
        if (lastLocation != null) {
            bearing = location.bearingTo(lastLocation);
        }
        // The first fix seen sets lastPointTime, so the out-of-order and interval tests measure
        // from it.
        if (lastPointTime == 0) {
            lastPointTime = curTime;
        } else {
            SimpleDateFormat withoutTime = new SimpleDateFormat("yyyyMMdd");
            String trackCreateTime = withoutTime.format(curTime);
            String lastPointTimeStr = withoutTime.format(lastPointTime);
        }
        // gps精度不准的点不要
        if (accuracy > 400) {
            String log = "轨迹：" + "位置变化: " + "  accuracy: " + accuracy + "    精度太差，点抛弃";
            RunLogger.log(log);
            setStatus("GPS精度过低" + accuracy);
            return null;
        }
        // 异常点过滤,速度过滤>100 m/s
        if (speed > 100) {
            RunLogger.log("轨迹：" + "位置变化: " + "  speed: " + speed + "    gps源数据提供的速度超过100m/s，点抛弃");
            setStatus("GPS源数据异常速度" + speed);
            return null;
        }
        // 国测局坐标
        GeoPoint gp = new GeoPoint(CoordinateSystem.getGcj02(), location.getLongitude(), location.getLatitude());
        // 第一次采点
        if (lastPoint == null && accuracy <= 200) {
            RunLogger.log("轨迹：" + "位置变化: " + " 第一个点");
            lastPoint = gp;
            lastLocation = location;
            return buildTrackPoint(location.getLongitude(), location.getLatitude(), curTime, 2, speed, altitude, bearing, false);
        }
        // 不能早于上一个点的时间
        if (curTime < lastPointTime) {
            RunLogger.log("轨迹：" + "GPS乱序点");
            setStatus("GPS乱序点");
            return null;
        }
        double distToLast = distanceToLastPoint(gp);
        double distToUpload = distanceToLastUpload(gp);
        RunLogger.log("轨迹：distanceToLastPoint：" + distToLast + ",  distanceToLastUploadPoint:" + distToUpload);
        // 取得时间间隔,毫秒级
        long timeDiff = curTime - lastPointTime;
        long sTimeDiff = timeDiff / 1000;
        RunLogger.log("轨迹：" + "时间间隔：" + sTimeDiff);
        // 时间间隔过短，不采点。
        if (sTimeDiff < minIntervalSeconds) {
            setStatus("GPS时间差小于" + minIntervalSeconds + "秒");
            return null;
        }
        // 过滤时间小于1s的点。
        if (trackPoints.size() > 0 && curTime - lastPointTime < 999L) {
            RunLogger.log("轨迹：" + "GPS时间差小于1s");
            setStatus("GPS时间差小于1s");
            return null;
        }
        // 过滤原地点
        if (distToLast == 0 && trackPoints.size() > 0) {
            RunLogger.log("轨迹：" + "GPS坐标恒定点");
            setStatus("GPS坐标恒定点");
            return null;
        }
        // 5点平均过滤速度
        if (!passesSmoothingFilter(distToLast, sTimeDiff, speed, accuracy)) {
            RunLogger.log("轨迹：" + "GPS异常超速点");
            setStatus("GPS异常超速点");
            return null;
        }
        // 采点类型。
        int pointType;
        // distToLast is truncated to whole metres for classification. A point with zero distance that
        // reaches here is typed 2.
        if (distToLast > 0) {
            pointType = classifyPoint(sTimeDiff, (long) distToLast, (long) distToUpload);
        } else {
            pointType = 2;
        }
        if (pointType == 0) {
            String msg = "GPS距离太近点:dist2last=" + distToLast;
            RunLogger.log("轨迹：" + msg);
            setStatus(msg);
            return null;
        }
        // A jump of 100 km or more is dropped and no state changes.
        if (distToLast < 100 * 1000) {
            trackDistance = trackDistance + distToLast;
            RunLogger.log("轨迹：" + "trackDistance:" + trackDistance);
            // 为了格式化显示，存着时，要进行取位。
            if (trackDistance > 0) {
                // Rounds the running total to two decimals each time; 12.3456 becomes 12.35.
                trackDistance = Double.parseDouble(distanceFormat.format(trackDistance));
            }
            RunLogger.log("轨迹：" + "trackDistance:" + "格式化" + trackDistance);
            // Duration is measured with the wall clock, not with the fix time.
            trackEndTime = System.currentTimeMillis();
            // If no start time is set yet, it is parsed from the database's create time.
            if (trackStartTime == 0) {
                this.trackStartTime = parseTimeToMillis(trackDataBase.getTrackCreateTime());
            }
            this.trackDuration = (this.trackEndTime - this.trackStartTime) / 1000;
            RunLogger.log("轨迹：" + "trackDuration:" + trackDuration);
            RunLogger.log("轨迹：" + "trackDuration:" + this.trackStartTime);
            this.trackDurationSum = (this.trackEndTime - this.trackStartTime) / 1000;
            RunLogger.log("轨迹：" + "xh_time_sum:" + trackDurationSum);

            trackDataBase.setTimeSum(this.trackDurationSum);

            pointIndex++;
            TrackPoint trackPoint = null;
            // 距离和时间间隔都过大时标记为跳点
            if (distToLast > maxJumpDistance && sTimeDiff > maxJumpTime) {
                trackPoint = buildTrackPoint(location.getLongitude(), location.getLatitude(), curTime, pointType, speed, altitude, bearing, true);
            } else {
                trackPoint = buildTrackPoint(location.getLongitude(), location.getLatitude(), curTime, pointType, speed, altitude, bearing, false);
            }
            trackPoints.add(trackPoint);
            setStatus("GPS正常记录:dist2last=" + distToLast);
            // 做缓存。
            cacheCoordinate((int) (location.getLongitude() * 1000000), (int) (location.getLatitude() * 1000000));
            lastPoint = gp;
            // The upload reference moves only on type 2 points, so distToUpload keeps growing across type 1
            // points until it passes the maximum upload distance.
            if (2 == pointType || lastUploadPoint == null) {
                lastUploadPoint = lastPoint;
            }
            lastPointTime = curTime;
            // pointType is 1 or 2 at this point, so the WGS84 bounds test decides the result.
            // Points inside the box are added to segmentPoints and returned; others return null
            // even though they were already added to trackPoints and the distance.
            if (trackPoint != null && trackPoint.getPointType() != 0) {
                GeoPoint wgs84 = new GeoPoint(CoordinateSystem.getWgs84(), location.getLongitude(), location.getLatitude());
                if (!isValidPoint(wgs84)) {
                    addSegmentPoint(wgs84);
                    RunLogger.log(("轨迹：" + "TrackManager:" + "   添加有效点 " + location.getLongitude() + "   " + location.getLatitude()));
                    return trackPoint;
                }
                RunLogger.log(("轨迹：" + "TrackManager:" + "   超出四至 " + location.getLongitude() + "   " + location.getLatitude()));
                return null;
            }
            return trackPoint;
        } else {
            String msg = "两点距离超过了100公里，计算出两点距离:" + distToLast + ",";
            RunLogger.log("轨迹：" + msg);
            return null;
        }

    }

    /**
     * Shared time formatting for point times and the automatic end time.
     */
    private String formatTime(long time) {
        return FormatUtils.formatDateTime(5, time);
    }

    /**
     * Handles storage modes the same way as getTracks.
     */
    public List<GeoPoint> getPointsOf(String createTime) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                return trackDataBase.getTrackLatLngs(createTime);
            case TrackStorageMethod_File:
                if (trackFiles != null) {
                    fillUserId();

                    geoPoints = trackFiles.loadPoints(userId, projectName, createTime);
                }
                break;
            default:
                break;
        }
        return geoPoints;
    }

    public int getCurrentTrackPointCount() {
        return countPoints(currentTrackName);
    }

    /**
     * In database mode this sets the database's current create time to trackName before counting,
     * and leaves it set for later database calls. Combined mode returns 0.
     */
    public int countPoints(String trackName) {
        if (TextUtils.isEmpty(trackName)) {
            return 0;
        }
        int num = 0;
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                trackDataBase.setTrackCreateTime(trackName);
                num = trackDataBase.getPointCount();
                break;
            case TrackStorageMethod_File:
                num = trackFiles.loadPoints(userId, projectName, trackName).size();
                break;
            default:
                break;
        }
        return num;
    }

    private String formatDistanceValue(double distance) {
        return FormatUtils.formatDouble(distance, 2, false);
    }

    public String getCreateTime() {
        return trackCreateTime;
    }

    public String getCurrentTrackName() {
        return currentTrackName;
    }

    /**
     * Below 1000 the value is shown in metres. Otherwise (d / 100) as a float, divided by 10,
     * gives kilometres: 2345.67 becomes 2.34567 before formatDistanceValue.
     */
    public String getDistanceText() {
        return (trackDistance < 1000.0D ? "" + formatDistanceValue(trackDistance) + "米" : "" + formatDistanceValue((float) (trackDistance / 100) / 10.0f) + "公里");
    }

    // 点为空或超出经纬度四至时返回true
    public boolean isValidPoint(GeoPoint geoPoint) {
        // The bounds are exclusive, so a point exactly on longitude 70 counts as outside.
        double minX = 70;
        double minY = 2;
        double maxX = 145;
        double maxY = 59;
        if (geoPoint != null) {

            double x = geoPoint.getLongitude();
            double y = geoPoint.getLatitude();
            if (x > minX && x < maxX && y > minY && y < maxY) {
                return false;
            }
        }

        return true;
    }


    // 当前点与上一个点的距离。
    private double distanceToLastPoint(GeoPoint g) {
        // Returns 0 when there is no last point.
        double d = 0;
        if (lastPoint != null) {
            d = GeoUtils.calculateDistance(g, lastPoint);
        }
        return d;
    }

    /**
     * Returns the live list, so a caller's changes affect the recorder.
     */
    public ArrayList<GeoPoint> getSegmentPoints() {
        return segmentPoints;
    }


    /**
     * msec is the gap in whole seconds from addLocationPoint, at least minIntervalSeconds. Gaps
     * longer than the threshold skip all averaging and leave the windows unchanged. Averages use
     * the windows as they were before the current fix; each window keeps at most five values.
     */
    private boolean passesSmoothingFilter(double dist2lastpt, long msec, float speedsource, float accuracy) {
        if (msec > TrackConfig.getSmoothingInterval() * 10 / 1000) {
            return true;
        }
        // 30 m over 3 s gives 10 m/s. Anything above 200 m/s is rejected before any window
        // changes.
        float curSpeed = (float) (dist2lastpt / msec);
        if (curSpeed > 200) { // 超过720km/h的直接拒绝
            return false;
        }

        // These steps seed the windows on the first calls; while the speed window is empty, the
        // fix is accepted without further tests.
        if (distanceWindow.size() == 0 && dist2lastpt > 0) {
            //只存正数
            distanceWindow.offer(dist2lastpt);
        }
        if (accuracyWindow.size() == 0 && accuracy > 0) {
            //只存正数
            accuracyWindow.offer(accuracy);
        }
        if (speedWindow.size() == 0) {
            if (curSpeed > 0) {
                //只处理正数
                speedWindow.offer(curSpeed);
            }
            return true;
        }

        double windowDist = 0;
        for (double d : distanceWindow) {
            windowDist += d;
        }
        windowDist /= distanceWindow.size();

        float windowAccuracy = 0;
        for (float d : accuracyWindow) {
            windowAccuracy += d;
        }
        windowAccuracy /= accuracyWindow.size();


        float windowSpeedsource = 0;
        for (float d : speedWindow) {
            windowSpeedsource += d;
        }
        windowSpeedsource /= speedWindow.size();


        // The accuracy and speed windows take the current values before the rejection tests, so a
        // rejected fix still shifts them; the distance window changes only for accepted fixes.
        if (accuracyWindow.size() >= 5) {
            accuracyWindow.poll();
        }
        if (accuracy > 0) {
            //只存正数
            accuracyWindow.offer(accuracy);
        }
        if (speedWindow.size() >= 5) {
            speedWindow.poll();
        }
        // The current speed enters the window only when the prior average is positive.
        if (windowSpeedsource > 0) {
            speedWindow.offer(curSpeed);
        }
        // With an average accuracy of 10, a current accuracy of 35 is rejected, since it exceeds
        // both 30 and 20.
        if (accuracy > 3 * windowAccuracy && accuracy > 20) {
            String msg = "精度5点平均过滤:accuracy:" + accuracy + ",avgAccuracy:" + windowAccuracy;
            RunLogger.log(msg);
            return false;
        }
        // With an average of 6 m/s, a current speed of 31 m/s is rejected, since it exceeds 30.
        if (curSpeed > 5 * windowSpeedsource && windowSpeedsource > 5) {
            String msg = "速度5点平均过滤:speedToLastPoint:" + curSpeed + "avgSpeed:" + windowSpeedsource;
            RunLogger.log(msg);
            return false;
        }
        // 平均速度较低时，当前速度超过50m/s则拒绝
        if (windowSpeedsource <= 5 && curSpeed > 50) {
            String msg = "速度5点平均过滤:speedToLastPoint:>50" + curSpeed + "avgSpeed:" + windowSpeedsource;
            RunLogger.log(msg);
            return false;
        }

        if (distanceWindow.size() >= 5) {
            distanceWindow.poll();
        }
        if (dist2lastpt > 0) {
            distanceWindow.offer(dist2lastpt); // 保留正常数据
        }

        return true;
    }

    // 返回0：距离过近；1：普通点；2：时间间隔或距上次上传点距离过大
    public static int classifyPoint(long timeDiff, long dist2lastpoint, long dist2lastpoint_input) {
        // 采点间隔过大
        if (timeDiff > TrackConfig.getMaxInterval()) {
            return 2;
        }
        // 距离过近。
        if (dist2lastpoint < TrackConfig.getMinDistance()) {
            // Reached only when the gap is within the maximum interval, so after a long pause even
            // a very close point is kept as type 2.
            return 0;
        }
        // 距上次上传点距离过大。
        if (dist2lastpoint_input > TrackConfig.getMaxUploadDistance()) {
            return 2;
        }
        return 1;
    }

    /**
     * Stamps the current pointIndex and the running trackDistance, so the point carries the total
     * including its own segment.
     */
    private TrackPoint buildTrackPoint(double lng, double lat, long time, int pointType, double speed, double altitude, double bearing, boolean isJump) {
        TrackPoint point = new TrackPoint();
        point.setPointIndex(pointIndex);
        point.setLongitude(lng);
        point.setLatitude(lat);
        point.setTimeText(formatTime(time));
        point.setPointType(pointType);
        point.setTimeMillis(time);
        point.setDistance(trackDistance);
        point.setAltitude(altitude);
        point.setBearing(bearing);
        point.setSpeed(speed);
        // -1 表示未经过提交
        point.setCommitState(-1);
        point.setJump(isJump);
        return point;
    }

    /**
     * Combined mode writes the file first, then the database.
     */
    public void saveTrackPoint(TrackPoint trackPoint) {
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                trackDataBase.savePoint(trackPoint);
                break;
            case TrackStorageMethod_File:
                saveToFile(trackPoint);
                break;
            case TrackStorageMethod_File_And_DB:
                saveToFile(trackPoint);
                trackDataBase.savePoint(trackPoint);
                break;


        }

    }

    /**
     * Always writes to the database under the given create time, whatever storageMethod is.
     */
    public void saveTrackPointTo(TrackPoint trackPoint, String createTime) {
        trackDataBase.saveTrackPoint(trackPoint, createTime);
    }

    /**
     * Coordinates are truncated toward zero to millionths of a degree, so 121.1234567 becomes
     * 121123456. Once more than 100 pairs have been added since the last pass, PointList.reduce
     * runs over pair indexes 0 to the last, save writes the result back into the list, and
     * uploadedCount takes the resulting pair count.
     */
    private void cacheCoordinate(int lng, int lat) {
        pointCoordinates.add(lng);
        pointCoordinates.add(lat);

        if (pointCoordinates.size() / 2 - uploadedCount > 100L) {
            // 缓存。
            PointList pointList = new PointList();
            pointList.setData(pointCoordinates);
            pointList.reduce(0, pointCoordinates.size() / 2 - 1);
            pointList.save(pointCoordinates);
            uploadedCount = pointCoordinates.size() / 2;
        }

    }

    /**
     * Uses the same metre and kilometre conversion as getDistanceText, for any given distance.
     */
    public String formatDistanceText(double distance) {
        return (distance < 1000.0D ? "" + formatDistanceValue(distance) + "米" : "" + formatDistanceValue((float) (distance / 100) / 10.0f) + "公里");
    }

    /**
     * An empty name deletes nothing.
     */
    public void deleteTrack(String trackName) {
        if (TextUtils.isEmpty(trackName)) {
            return;
        }
        switch (storageMethod) {
            case TrackStorageMethod_DB:
                trackDataBase.deleteTrack(trackName);
                break;
            case TrackStorageMethod_File:
                if (trackFiles != null) {
                    trackFiles.removeTrack(userId, projectName, trackName);
                }
                break;
            // In combined mode both the database and the file side remove trackName.
            case TrackStorageMethod_File_And_DB:
                trackDataBase.deleteTrack(trackName);
                if (trackFiles != null) {
                    trackFiles.removeTrack(userId, projectName, trackName);
                }
                break;
            default:
                break;
        }
    }

    /**
     * After resetTrack the current name is empty, so nothing is deleted.
     */
    public void deleteCurrentTrack() {
        deleteTrack(currentTrackName);
    }

    public void addSegmentPoint(GeoPoint geoPoint) {
        this.segmentPoints.add(geoPoint);
    }

    /**
     * A nonzero value is used as it is for duration in addLocationPoint; 0 makes the next accepted
     * point parse the database create time instead.
     */
    public void setTrackStartTime(long tracktimelong) {
        this.trackStartTime = tracktimelong;
        RunLogger.log("继续或结束巡护赋值" + tracktimelong);
    }


}
