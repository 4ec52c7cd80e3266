/*
 * Owns the app's system.db through one static SqlDatabase and brings its schema up to version 8.
 * initialize must run first: it opens the file under the base directory, creates the track,
 * trackPoint and navigation tables when a probe query fails, then, if the stored version is below
 * 8, applies column additions in version order and records 8. Each add method compares the version
 * read once at the start, so a database at version N receives every step whose threshold is at
 * least N.
 */
package com.calvira.dradavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;

public class SystemDbHelper {

    /**
     * All state is static, so this instance carries no data of its own; it is created on the first
     * getInstance call.
     */
    private static SystemDbHelper mInstance;
    private static SqlDatabase db = SqlDatabase.create();

    public static SystemDbHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SystemDbHelper();
        }
        return mInstance;
    }

    public static void initialize() {

        openSystemDb();

        //创建的三个表
        createTableIfAbsent("track", trackTableSql());
        createTableIfAbsent("trackPoint", trackPointTableSql());
        createTableIfAbsent("navigation", navigationTableSql());
        // Read after table creation; a newly created file reports version 0, so every migration
        // step below runs against it.
        int dbVersion = db.getVersion();
        Log.d("SystemDBHelper", "systemdb的版本号是：" + dbVersion);
        // Example: stored version 4 skips the first three steps (thresholds 1, 2, 3) and runs the
        // check_type, placeName, actionContent and device steps. Failed statements are absorbed by
        // execSql returning -1, so later steps and setVersion(8) still run.
        if (dbVersion < 8) {
            //更新第1，2，3，4，5版本
            addMzguidColumn(dbVersion);
            addCommitFlagColumn(dbVersion);
            addGhqColumns(dbVersion);
            addCheckTypeColumn(dbVersion);
            addPlaceNameColumn(dbVersion);
            //第六版本增加业务内容列
            addActionContentColumn(dbVersion);

            //更新第七个版本，增加设备的相关信息
            addDeviceColumns(dbVersion);
            db.setVersion(8);
        }
    }

    /**
     * 增加mzguid列
     */
    private static void addMzguidColumn(int dbVersion) {
        if (dbVersion <= 1) {
            String sql = "alter table track add mzguid varchar(200)";
            db.execSql(sql);
        }
    }

    /**
     * 轨迹点新增xh_is_commited字段
     */
    private static void addCommitFlagColumn(int dbVersion) {
        if (dbVersion <= 2) {
            String sql = "alter table trackPoint add xh_is_commited INTEGER";
            db.execSql(sql);
        }
    }

    /**
     * 新增ghq_time和ghq_distance字段
     */
    private static void addGhqColumns(int dbVersion) {
        if (dbVersion <= 3) {
            String sql1 = "alter table track add ghq_time INTEGER";
            db.execSql(sql1);

            String sql2 = "alter table track add ghq_distance INTEGER";
            db.execSql(sql2);
        }
    }

    /**
     * 新增check_type字段
     */
    private static void addCheckTypeColumn(int dbVersion) {
        if (dbVersion <= 4) {
            String sql1 = "alter table track add check_type INTEGER";
            db.execSql(sql1);
        }
    }

    /**
     * 新增增加地点名称字段
     */
    private static void addPlaceNameColumn(int dbVersion) {
        if (dbVersion <= 5) {
            String sql1 = "alter table track add placeName varchar(200)";
            db.execSql(sql1);
        }
    }

    /**
     * 新增业务内容字段
     */
    private static void addActionContentColumn(int dbVersion) {
        if (dbVersion <= 6) {
            String sql1 = "alter table track add actionContent varchar(200)";
            db.execSql(sql1);
        }
    }

    /**
     * 更新第七个版本，增加设备的相关字段
     */
    private static void addDeviceColumns(int dbVersion) {
        // Version 7 and below get four new track columns, each added by a separate ALTER because
        // SQLite adds one column per statement.
        if (dbVersion <= 7) {
            //增加mac地址
            String sql1 = "alter table track add mac_address varchar(200)";
            db.execSql(sql1);

            //增加设备的轨迹id
            String sql2 = "alter table track add device_track_id varchar(200)";
            db.execSql(sql2);

            //增加设备同步过后的状态
            String sql3 = "alter table track add track_synch_state INTEGER";
            db.execSql(sql3);

            //增加track_type
            String sql4 = "alter table track add track_type INTEGER";
            db.execSql(sql4);

        }
    }

    public static SqlDatabase getDatabase() {
        return db;
    }

    /**
     * Existence is inferred from whether selecting from the table succeeds: a missing table raises
     * SQLiteException and yields false, while any cursor has a count of at least 0. The database
     * must already be open, since the IllegalStateException from rawQuery is not caught.
     */
    public static boolean tableExists(String tableName) {
        try {
            Cursor cursor = db.rawQuery("select * from " + tableName, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() >= 0) {
                cursor.close();
                return true;
            }
        } catch (SQLiteException e) {
            return false;
        }
        return false;
    }

    /**
     * Running the CREATE only when the probe fails lets initialize run again on an existing file.
     */
    public static void createTableIfAbsent(String tableName, String createSql) {
        if (tableExists(tableName)) {
            return;
        }

        db.execSql(createSql);
    }

    private static void openSystemDb() {
        // Opening again checkpoints and closes any handle already held by the shared SqlDatabase.
        db.open(new File(AppSettings.getInstance().getBaseDir() + "/" + "system.db"));
    }

    private static String trackTableSql() {
        String sql = "CREATE TABLE track" +
                "(" +
                "id INTEGER PRIMARY KEY autoincrement," +
                "track_create_time timestamp," +
                "trackName TEXT," +
                "startTime timestamp," +
                "endTime timestamp," +
                "xh_time_sum Long," +
                "xh_is_commited INTEGER," +
                "user_phone_num varcher(200)," +
                "mzguid varchar(200)," +
                "distance DOUBLE);";
        return sql;
    }

    private static String trackPointTableSql() {
        // point_gpstime defaults to the local time of insertion when a row leaves it out.
        String sql = "CREATE TABLE trackPoint" +
                "(" +
                "id INTEGER PRIMARY KEY autoincrement," +
                "track_create_time timestamp," +
                "point_id INTEGER," +
                "point_lon DOUBLE," +
                "point_lat DOUBLE," +
                "xh_point_direction DOUBLE," +
                "xh_point_speed DOUBLE," +
                "xh_point_altitude DOUBLE," +
                "xh_point_valid INTEGER," +
                "point_gpstime timestamp not null default (datetime('now','localtime')));"
                ;
        return sql;
    }

    private static String navigationTableSql() {
        String sql = "CREATE TABLE navigation" +
                "(" +
                "id INTEGER PRIMARY KEY autoincrement," +
                "nav_lon DOUBLE," +
                "nav_lat DOUBLE," +
                "nav_time timestamp not null default (datetime('now','localtime')));"
                ;
        return sql;
    }
}
