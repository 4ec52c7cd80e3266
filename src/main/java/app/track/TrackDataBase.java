/*
 * Stores patrol tracks in a local database, with one row per track in the track table and one row
 * per fix in trackPoint, linked by the track_create_time string. Recording begins with startTrack,
 * which fixes the current create time and start time and inserts the track row through saveTrack.
 * Each later savePoint adds a point row and rewrites the track's end time, distance and time sum.
 * The instance holds the current track's fields, so setters such as setContext, setTimeSum and
 * setTrackCreateTime must run before the writes that read them. Database work runs under one
 * ReentrantLock, so public methods can call each other while holding it; failures are printed and
 * swallowed, leaving defaults such as empty lists, 0 or -1.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.database.SqlDatabase;
import com.calvira.dradavo.database.SystemDbHelper;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import lib.core.base.kit.app.common.format.FormatUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class TrackDataBase {
    /**
     * Shared handle from SystemDbHelper; only deleteTrack and deleteTrackPoints reopen it after
     * closeDatabase, so the other methods fail and return their defaults once it is closed.
     */
    private SqlDatabase database;
    /**
     * Must be set with setContext before saveTrack runs with track pattern 1, which reads the
     * patrol card preferences through it; getLoginPhone also switches its source on whether it is
     * null.
     */
    private Context context;
    /**
     * trackCreateTime is the key shared by the track row and all its trackPoint rows; mzguid gets
     * a fresh random UUID on each startTrack or createTrack.
     */
    private String trackName, startTime, trackCreateTime, mzguid;//轨迹名称 开始时间 创建时间
    /**
     * Reentrant, so savePoint can hold it while calling insertPoint and updateTrackSummary, which
     * take it again.
     */
    private ReentrantLock lock;
    /**
     * Written to xh_time_sum by saveTrack and savePoint; only setTimeSum or createTrack change it.
     */
    private long timeSum;
    /**
     * Lower bound for a point's end time in savePoint; startTrack derives it from the create time.
     */
    private long startMillis;
    /**
     * Written only by saveTrack; only createTrack assigns it, so after startTrack alone it is 0.
     */
    private double distance;//轨迹距离
    public TrackDataBase() {
        lock = new ReentrantLock();
        RunLogger.log("TrackDataBase");
        // If the helper's database is found closed, initialize reopens it and the handle is
        // fetched again; any exception leaves database as it was.
        try {
            lock.lock();
            SystemDbHelper.getInstance();
            database = SystemDbHelper.getDatabase();
            if (database.isOpen() == false) {
                SystemDbHelper.initialize();
                // 重新获得管理对象
                database = SystemDbHelper.getDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

    }

    /**
     * Columns read for trackPoint queries; readPoint reads exactly these, so a column added there
     * must be added here too.
     */
    private String[] arraycolumn() {
        String[] columns = new String[]{"track_create_time", "point_id", "point_lon", "point_lat"
                , "point_gpstime", "xh_point_speed", "xh_point_altitude", "xh_point_direction",
                "xh_point_valid", "xh_is_commited"
        };
        return columns;
    }

    public String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 删除轨迹点
     */
    public void deleteTrackPoints(String trackCreateTime) {

        try {
            lock.lock();
            //重新打开数据库轨迹控件
            if (database == null || !database.isOpen()) {
                database.open(new File(AppSettings.getInstance().getDataDir() + "/system.db"));
            }
            int true_count = database.delete("trackPoint", "track_create_time=?", new String[]{trackCreateTime});
            RunLogger.log("巡护结束时删除原本的轨迹点数量为:"+true_count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
    /**
     * Uses the current trackCreateTime, so it removes both the track row and its points.
     */
    public void deleteCurrentTrack() {
        deleteTrack(trackCreateTime);
    }


    /**
     * 按SQL查询轨迹
     */
    public List<TrackRecord> queryTracks(String sql) {
        List<TrackRecord> list = new ArrayList<>();
        try {
            lock.lock();
            if (database == null)
                return list;
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readTrack(cursor));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return list;
    }

    /**
     * Reads only longitude and latitude of each point and wraps them in the default coordinate
     * system, without the other point fields.
     */
    public List<GeoPoint> getTrackLatLngs(String trackCreateTime) {
        List<GeoPoint> list = new ArrayList<>();
        try {
            lock.lock();
            String[] columns = arraycolumn();
            Cursor cursor = database.query("trackPoint", columns, "track_create_time=?", new String[]{trackCreateTime});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("point_lon"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("point_lat"));
                    GeoPoint point = new GeoPoint(CoordinateSystem.getDefault(), lon, lat);
                    list.add(point);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return list;
    }

    public List<TrackPoint> getTrackPoints(String trackCreateTime) {
        List<TrackPoint> points = new ArrayList<>();
        try {
            lock.lock();
            String[] columns = arraycolumn();
            Cursor cursor = database.query("trackPoint", columns, "track_create_time=?", new String[]{trackCreateTime});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    TrackPoint point = readPoint(cursor);
                    points.add(point);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return points;
    }

    public String getTrackCreateTime() {
        return trackCreateTime;
    }

    public String getTrackName() {
        return trackName;
    }

    /**
     * Counts the points of the current trackCreateTime; returns -1 when there is no result row or
     * the query throws.
     */
    public int getPointCount() {

        int count = -1;
        try {
            lock.lock();
            Cursor cursor = database.rawQuery("select count(*) from trackPoint where track_create_time=?", new String[]{getTrackCreateTime()});
            if (cursor != null && cursor.moveToFirst()) {
                // SQLite names the result column after the expression text, so it is looked up as
                // "count(*)".
                count = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return count;

    }

    public void setTrackCreateTime(String trackCreateTime) {
        this.trackCreateTime = trackCreateTime;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    /**
     * 更新上传状态
     */
    public int markTrackSynced(String trackCreateTime) {
        RunLogger.log("updateTrackStatus");
        int i = 0;
        try {
            lock.lock();
            ContentValues contentValues = new ContentValues();
            contentValues.put("track_synch_state", 1);
            i = database.update("track", contentValues,
                    "track_create_time=?", new String[]{trackCreateTime});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        RunLogger.log("updateTrackStatus trackCreateTime ->" + trackCreateTime);
        return i;
    }

    /**
     * db增加或修改轨迹
     */
    public void saveTrack() {
        int i = 0;
        try {
            // Builds the current call stack as text and queues it in the run log to show who
            // triggered the save; a failure here is logged and does not stop the save.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            StringBuilder sb = new StringBuilder();
            if (stackTrace != null) {
                for (int ii = 0; ii < stackTrace.length; ii++) {
                    sb.append(stackTrace[ii].getClassName())
                            .append(".")
                            .append(stackTrace[ii].getMethodName())
                            .append("(").append(stackTrace[ii].getFileName())
                            .append(":")
                            .append(stackTrace[ii].getLineNumber() + ")")
                            .append("\n");
                }
            }
            String exceptionStr = sb.toString();
            RunLogger.log("saveOrUpdateTrack trackCreateTime ->" + trackCreateTime);
            RunLogger.enqueueMessage("堆栈信息：" + exceptionStr);
        } catch (Exception e) {
            RunLogger.enqueueMessage(Log.getStackTraceString(e));
        }
        RunLogger.log("saveOrUpdateTrack trackCreateTime ->" + trackCreateTime);

        try {
            lock.lock();
            RunLogger.log("saveOrUpdateTrack:");
            ContentValues values = new ContentValues();
            values.put("track_create_time", trackCreateTime);
            values.put("trackName", getTrackName());
            values.put("startTime", getStartTime());
            values.put("xh_time_sum", getTimeSum());
            RunLogger.log("轨迹记录：判断是否登录开始");
            String user_phone = getLoginPhone();
            RunLogger.log("轨迹记录：判断是否登录结束");
            values.put("user_phone_num", user_phone);
            // A new row starts as not committed (-1) with an empty end time; savePoint or
            // updateTrackSummary fill the end time later.
            values.put("xh_is_commited", -1);
            values.put("endTime", "");
            values.put("distance", FormatUtils.roundValue(distance));
            values.put("mzguid", mzguid);
            // Pattern 1 marks a device track: it copies the Bluetooth MAC and device track id from
            // the patril_cards preferences and leaves sync state 0, while any other pattern starts
            // already synced (1).
            int trackPattern = Integer.valueOf(AppSettings.getInstance().getInt("track_setting_pattern",0));
            if (trackPattern == 1) {
                values.put("track_type", 1);
                values.put("mac_address", context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE).
                        getString("bluetooth_mac", ""));
                values.put("device_track_id", context.getSharedPreferences("patril_cards", Context.MODE_PRIVATE).
                        getString("track_id", ""));
                values.put("track_synch_state", 0);
            } else {
                values.put("track_type", 0);
                values.put("track_synch_state", 1);
            }
            // String.valueOf turns a null create time into the text null, which is escaped and
            // compared like any other value.
            String query_sql = "select count(*)" + " from " + "track" + " where " + "track_create_time" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(trackCreateTime));
            RunLogger.log("saveOrUpdateTrack query_sql ->" + query_sql);
            RunLogger.log("saveOrUpdateTrack values ->" + values.toString());
            if (database != null) {
                Cursor cursor = database.rawQuery(query_sql, new String[]{});
                // Leaves i at 0 when the count query yields no row, which then leads to an insert.
                while (cursor.moveToNext()) {
                    i = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
                RunLogger.log("saveOrUpdateTrack count ->" + i);
                if (i == 0) {
                    database.insert("track", values);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
    }

    /**
     * 开始巡护或者画面状! 1 开始巡护数据库初始化2 获取当前时间3 获得轨迹创建时间4 生成uuid 5 保存轨迹到表
     */
    public void startTrack() {
        RunLogger.log("startTrackDB");
        try {
            lock.lock();
            SystemDbHelper.initialize();
            startMillis = System.currentTimeMillis();
            String startTrackTime = formatCreateTime(startMillis);
            RunLogger.log("startTrackDB trackCreateTime ->" + startTrackTime);
            if (TextUtils.isEmpty(trackCreateTime) && TextUtils.isEmpty(startTime)) {
                RunLogger.log("startTrackDB 赋值 trackCreateTime ->" + startTrackTime);
                trackCreateTime = startTrackTime;
                startTime = formatCreateTime(startMillis);
            }
            if (!TextUtils.isEmpty(trackCreateTime) && !TextUtils.isEmpty(startTime)) {
                // Re-derives startMillis from the create time using the pattern yyyyMMddHHmmss; a
                // create time in another form makes parse throw, and the settings write and
                // saveTrack below are skipped.
                startMillis = new SimpleDateFormat("yyyyMMddHHmmss").parse(trackCreateTime).getTime();
            }
            // Publishes the current track key under TRACKCREATETIMECARD in the app settings.
            AppSettings.getInstance().setString("TRACKCREATETIMECARD", trackCreateTime);
            RunLogger.log("创建的轨迹id是:" + trackCreateTime);
            if (TextUtils.isEmpty(getTrackName())) {
                setTrackName(trackCreateTime);
            }
            RunLogger.log("startTrackDB trackCreateTime2 ->" + startTrackTime);
            // A new mzguid is generated on each call, but saveTrack writes it only if the track
            // row is new.
            setMzguid(generateUuid());
            reserved("0");
            saveTrack();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新上传状态
     */
    public int markCurrentTrackSynced() {
        RunLogger.log("updateTrackStatus");
        int i = 0;
        try {
            lock.lock();
            ContentValues contentValues = new ContentValues();
            contentValues.put("track_synch_state", 1);
            i = database.update("track", contentValues,
                    "track_create_time=?", new String[]{trackCreateTime});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        RunLogger.log("updateTrackStatus trackCreateTime ->" + trackCreateTime);
        return i;
    }

    /**
     * Stamps the point with the current trackCreateTime, inserts it, then rewrites the track's end
     * time, distance and time sum.
     */
    public void savePoint(TrackPoint point) {
        RunLogger.log("saveTrackDBPoint trackCreateTime ->" + trackCreateTime);
        try {
            lock.lock();
            point.setTrackCreateTime(trackCreateTime);
            insertPoint(point);
            long gpsTime = point.getGpsTimeMillis();
            String endTime;
            // A GPS time earlier than startMillis is clamped to it, so the end time never precedes
            // the start; for example, with startMillis 1000 and GPS time 500, the end time is
            // formatted from 1000.
            if (gpsTime < startMillis) {
                endTime = formatCreateTime(startMillis);
            } else {
                endTime = formatCreateTime(gpsTime);
            }
            // The point's own distance value becomes the track distance, and timeSum comes from
            // the field, so setTimeSum must be kept current by the caller.
            updateTrackSummary(endTime, point.getDistance(), timeSum);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取曾经登陆用户的轨迹
     */
    public List<TrackRecord> getTracksByUser(String phoneNumber) {
        return queryTracks("select * from track where user_phone_num =" + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumber)) + " order by id DESC");
    }

    public void setMzguid(String mzguid) {
        this.mzguid = mzguid;
    }

    public long getTimeSum() {
        return timeSum;
    }

    /**
     * With a context, returns last_login_phone from user_info, or "noLogin" if it is empty;
     * without a context, asks LoginSet for the user.
     */
    public String getLoginPhone() {

        String login_lasttime_phone;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                login_lasttime_phone = sharedPreferences.getString("last_login_phone", "");
                if (!TextUtils.isEmpty(login_lasttime_phone)) {
                    return login_lasttime_phone;
                }
            }
            login_lasttime_phone = "noLogin";
        } else {
            login_lasttime_phone = LoginSet.userLogin.getUser();
        }
        return login_lasttime_phone;
    }

    /**
     * 保存轨迹点
     */
    private long insertPoint(TrackPoint point) {
        long pointId = 0;
        try {
            lock.lock();
            ContentValues valuesPoint = new ContentValues();
            String createTime = point.getTrackCreateTime();
            valuesPoint.put("track_create_time", createTime);
            valuesPoint.put("point_id", point.getPointId());
            valuesPoint.put("point_lon", FormatUtils.roundCoordinate(point.getLongitude()));
            valuesPoint.put("point_lat", FormatUtils.roundCoordinate(point.getLatitude()));
            valuesPoint.put("point_gpstime", point.getGpsTime());
            valuesPoint.put("xh_point_direction", FormatUtils.roundValue(point.getDirection()));
            valuesPoint.put("xh_point_speed", FormatUtils.roundValue(point.getSpeed()));
            valuesPoint.put("xh_point_altitude", FormatUtils.roundValue(point.getAltitude()));
            valuesPoint.put("xh_point_valid", point.getValid());
            valuesPoint.put("xh_is_commited", point.getCommitted());
            pointId = database.insert("trackPoint", valuesPoint);
            RunLogger.log("轨迹：saveOrUpdateTrackPoint：保存轨迹点到数据库。 TrackCreateTime：" + createTime);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return pointId;
    }


    /**
     * Produces the time text used for the create time, start time and end time; startTrack parses
     * the create time back with yyyyMMddHHmmss.
     */
    private String formatCreateTime(long startMillis) {
        return FormatUtils.formatTime(5, startMillis);
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * 更新上传状态
     */
    public int updateCommitState(String trackCreateTime, int commitState) {
        RunLogger.log("updateTrackStatus");
        int updatedRows = 0;
        try {
            lock.lock();
            ContentValues contentValues = new ContentValues();
            contentValues.put("xh_is_commited", commitState);
            updatedRows = database.update("track", contentValues,
                    "track_create_time=?", new String[]{trackCreateTime});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        RunLogger.log("updateTrackStatus trackCreateTime ->" + trackCreateTime);
        return updatedRows;
    }


    /**
     * 获取所有的轨迹
     */
    public List<TrackRecord> getAllTracks() {
        List<TrackRecord> list = new ArrayList<>();
        try {
            lock.lock();
            if (database == null)
                return list;
            Cursor cursor = database.rawQuery("select * from track", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readTrack(cursor));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return list;
    }


    public SqlDatabase getDatabase() {
        return database;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * 删除整条轨迹
     */
    public void deleteTrack(String trackCrtTime) {
        RunLogger.log("deleteTrack");
        try {
            lock.lock();
            //重新打开数据库轨迹控件
            if (database == null || !database.isOpen()) {
                database.open(new File(AppSettings.getInstance().getDataDir() + "/system.db"));
            }
            database.delete("track", "track_create_time=?", new String[]{trackCrtTime});

            //重新打开数据库轨迹控件
            if (database == null || !database.isOpen()) {
                database.open(new File(AppSettings.getInstance().getDataDir() + "/system.db"));
            }
            database.delete("trackPoint", "track_create_time=?", new String[]{trackCrtTime});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * The cursor must hold every column listed in arraycolumn; the cursor position is not moved.
     */
    public TrackPoint readPoint(Cursor cursor) {
        TrackPoint point = new TrackPoint();
        point.setTrackCreateTime(cursor.getString(cursor.getColumnIndex("track_create_time")));
        point.setPointId(cursor.getInt(cursor.getColumnIndex("point_id")));
        point.setLongitude(cursor.getDouble(cursor.getColumnIndex("point_lon")));
        point.setLatitude(cursor.getDouble(cursor.getColumnIndex("point_lat")));
        point.setGpsTime(cursor.getString(cursor.getColumnIndex("point_gpstime")));
        point.setSpeed(cursor.getDouble(cursor.getColumnIndex("xh_point_speed")));
        point.setAltitude(cursor.getDouble(cursor.getColumnIndex("xh_point_altitude")));
        point.setDirection(cursor.getDouble(cursor.getColumnIndex("xh_point_direction")));
        point.setValid(cursor.getInt(cursor.getColumnIndex("xh_point_valid")));
        point.setCommitted(cursor.getInt(cursor.getColumnIndex("xh_is_commited")));
        return point;
    }

    /**
     * Updates the current trackCreateTime's row; the timeSum parameter shadows the field and is
     * what gets written.
     */
    public int updateTrackSummary(String endTime, double trackDistance, long timeSum) {
        RunLogger.log("updateData——endTime：" + endTime + ";trackDistance:" + trackDistance + ";timeSum:" + timeSum);
        int i = 0;
        try {
            lock.lock();
            ContentValues contentValues = new ContentValues();
            contentValues.put("endTime", endTime);
            contentValues.put("distance", FormatUtils.roundValue(trackDistance));
            contentValues.put("xh_time_sum", timeSum);
            i = database.update("track", contentValues,
                    "track_create_time=?", new String[]{trackCreateTime});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        RunLogger.log("updateData trackCreateTime ->" + trackCreateTime + "   trackDistance->" + trackDistance + "  endTime->" + endTime);
        return i;
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Uses the point's own create time rather than the current one, and updates only the distance.
     */
    public int updateDistance(TrackPoint st) {
        int i = 0;
        try {
            lock.lock();
            ContentValues contentValues = new ContentValues();
            contentValues.put("distance", FormatUtils.roundValue(st.getDistance()));
            i = database.update("track", contentValues,
                    "track_create_time=?", new String[]{st.getTrackCreateTime()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        RunLogger.log("updateData trackCreateTime ->" + st.getTrackCreateTime() + "，distance：" + FormatUtils.roundValue(st.getDistance()));
        return i;
    }

    /**
     * 更新轨迹点状态
     */
    public int updatePointCommitState(String lableTime, int isPushed) {
        RunLogger.log("updateTrackPointStatus");
        int i = 0;
        try {
            lock.lock();
            ContentValues pointValues = new ContentValues();
            pointValues.put("xh_is_commited", isPushed);
            i = database.update("trackPoint", pointValues,
                    "point_gpstime" + "=?", new String[]{lableTime});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

        }
        return i;
    }

    /**
     * Same query as getTrackPoints, keyed by the record's create time.
     */
    public List<TrackPoint> getPointsOfTrack(TrackRecord track) {
        List<TrackPoint> points = new ArrayList<>();
        try {
            lock.lock();
            String[] columns = arraycolumn();
            Cursor cursor = database.query("trackPoint", columns, "track_create_time=?", new String[]{track.getTrackCreateTime()});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    TrackPoint point = readPoint(cursor);
                    points.add(point);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return points;
    }

    /**
     * 从Cursor读取轨迹
     *
     * @param cursor 数据库指针
     * @return 轨迹
     */
    public TrackRecord readTrack(Cursor cursor) {
        TrackRecord track = new TrackRecord();
        track.setId(cursor.getInt(cursor.getColumnIndex("id")));
        track.setTrackCreateTime(cursor.getString(cursor.getColumnIndex("track_create_time")));
        track.setTrackName(cursor.getString(cursor.getColumnIndex("trackName")));
        track.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
        track.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
        track.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
        track.setTimeSum(cursor.getLong(cursor.getColumnIndex("xh_time_sum")));
        track.setUserPhoneNum(cursor.getString(cursor.getColumnIndex("user_phone_num")));
        track.setCommitted(cursor.getInt(cursor.getColumnIndex("xh_is_commited")));
        track.setMzguid(cursor.getString(cursor.getColumnIndex("mzguid")));
        track.setGhqDistance(cursor.getDouble(cursor.getColumnIndex("ghq_distance")));
        track.setGhqTime(cursor.getString(cursor.getColumnIndex("ghq_time")));
        track.setPlaceName(cursor.getString(cursor.getColumnIndex("placeName")));
        track.setActionContent(cursor.getString(cursor.getColumnIndex("actionContent")));
        track.setMacAddress(cursor.getString(cursor.getColumnIndex("mac_address")));
        track.setDeviceTrackId(cursor.getString(cursor.getColumnIndex("device_track_id")));
        track.setSyncState(cursor.getInt(cursor.getColumnIndex("track_synch_state")));
        track.setTrackType(cursor.getInt(cursor.getColumnIndex("track_type")));
        return track;
    }

    /**
     * 根据用户编号和轨迹创建时间获取某个轨迹
     *
     * @param phoneNumber     用户编号
     * @param trackCreateTime 轨迹创建时间
     * @return 轨迹
     */
    public TrackRecord findTrack(String phoneNumber, String trackCreateTime) {
        TrackRecord track = new TrackRecord();
        try {
            lock.lock();
            String sql = "select * from track where user_phone_num =" + DatabaseUtils.sqlEscapeString(String.valueOf(phoneNumber)) + " AND track_create_time=" + DatabaseUtils.sqlEscapeString(String.valueOf(trackCreateTime)) + " LIMIT 1";
            if (database == null)
                return track;
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    track = readTrack(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return track;
    }

    /**
     * Runs without the lock; the caller owns the returned cursor and must close it. Returns null
     * when there is no database or the SQL is empty.
     */
    public Cursor rawQuery(String sql, String[] selectionargs) {
        RunLogger.log("rawQuery sql ->" + sql);
        if (database != null && !TextUtils.isEmpty(sql)) {
            return database.rawQuery(sql, selectionargs);
        } else {
            return null;
        }
    }

    /**
     * Runs without the lock; returns -1 when there is no database or the table name is empty,
     * otherwise the update's row count.
     */
    public int updateTable(String tableName, ContentValues values, String whereclause, String[] whereargs) {
        RunLogger.log("update tableName ->" + tableName + "   values->" + values.toString());
        if (database != null && !TextUtils.isEmpty(tableName)) {
            return database.update(tableName, values, whereclause, whereargs);
        } else {
            return -1;
        }
    }

    public void setTimeSum(long timeSum) {
        this.timeSum = timeSum;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Unlike savePoint, uses the given create time and updates only the track distance, leaving
     * end time and time sum unchanged.
     */
    public void saveTrackPoint(TrackPoint point, String trackCreateTime) {
        RunLogger.log("saveTrackDBPoint trackCreateTime ->" + trackCreateTime);
        try {
            lock.lock();
            point.setTrackCreateTime(trackCreateTime);
            insertPoint(point);
            updateDistance(point);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Has no body; startTrack calls it with "0".
     */
    public void reserved(String str) {
    }

    /** A new track row under createTime, with the distance and time sum so far; returns createTime. */
    public String createTrack(String createTime, double distance, long timeSum) {
        // Start time and name both take the create time; the distance set here is what saveTrack
        // writes.
        setTrackCreateTime(createTime);
        setStartTime(createTime);
        setTrackName(createTime);
        this.distance = distance;
        setTimeSum(timeSum);
        setMzguid(generateUuid());
        saveTrack();
        return createTime;
    }

    /** Saves the track row of that create time. */
    public void saveTrack(String trackCreateTime) {
        // Replaces the current trackCreateTime before saving, so later point writes go to this
        // track.
        setTrackCreateTime(trackCreateTime);
        saveTrack();
    }
}
