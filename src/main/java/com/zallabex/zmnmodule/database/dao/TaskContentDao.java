/*
 * Keeps task records in a local SQLite table and maps each row to TaskSimpleBean by column name.
 * Reads come from queryAll, from caller-supplied SQL in queryBySql, or from single-row lookups by
 * taskId or mzguid. save updates a row whose taskId already exists using the reduced column set
 * from toPartialValues; otherwise it inserts the full set from toValues. insert always adds a new
 * row. Every query and row method fetches the database from DatabaseManager per call and returns
 * an empty list, null or 0 when it is missing; execSql does not check. The table must exist,
 * through createTable, before any of them run.
 */
package com.zallabex.zmnmodule.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.db.ColumnReader;
import com.zallabex.zmnmodule.db.CursorReaders;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class TaskContentDao implements ColumnReader {
    /**
     * The database is fetched from here on each call instead of being kept in a field.
     */
    private DatabaseManager dbProvider;

    public TaskContentDao(DatabaseManager dbProvider) {
        this.dbProvider = dbProvider;
    }

    public boolean createTable() {
        if (dbProvider == null) return false;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return false;

        try {
            // IF NOT EXISTS leaves an already created table as it is, so new columns added here do
            // not reach existing devices. The pageCount, pageNumber, pageSize and rowCount columns
            // are neither written by toValues nor read by cursorToBean.
            String sql = "CREATE TABLE IF NOT EXISTS TABLE_TASK_CONTENT (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "batchId varchar(100)," +
                    "batchName varchar(100)," +
                    "taskId varchar(100)," +
                    "taskPosition  varchar(50)," +
                    "wkt  varchar(500)," +
                    "zqDescribe varchar(100)," +
                    "userId  varchar(20)," +
                    "userName varchar(50)," +
                    "creatTime varchar(50)," +
                    "enable varchar(20)," +
                    "describe  varchar(500)," +
                    "allotedSystemCode  varchar(20)," +
                    "allotedSystemName varchar(50)," +
                    "allotedUserId  varchar(20)," +
                    "allotedUserName varchar(50)," +
                    "allotedPosition  varchar(100)," +
                    "allotedDescribe varchar(500)," +
                    "allotedSTATUS varchar(20)," +
                    "allotedTime varchar(50)," +
                    "receivedTime  varchar(50)," +
                    "doTaskTime  varchar(50)," +
                    "responseUserId varchar(20)," +
                    "responseUserName  varchar(50)," +
                    "responseTime varchar(50)," +
                    "responseDescribe  varchar(500)," +
                    "responseStatus varchar(20)," +
                    "recordStatus varchar(20)," +
                    "xhZzjgCode varchar(50)," +
                    "xhZzjgName  varchar(50)," +
                    "xhZzjgFullName  varchar(200)," +
                    "allotXhZzjgCode varchar(50)," +
                    "allotXhZzjgName  varchar(50)," +
                    "allotXhZzjgFullName varchar(200)," +
                    "handleXhZzjgCode  varchar(50)," +
                    "handleXhZzjgName  varchar(100)," +
                    "handleXhZzjgFullName varchar(200)," +
                    "contentText  varchar(500)," +
                    "files varchar(500)," +
                    "pageCount  varchar(20)," +
                    "pageNumber varchar(20)," +
                    "pageSize  varchar(20)," +
                    "rowCount varchar(20)," +
                    "dataType varchar(20)," +
                    "allotedId varchar(100)," +
                    "mzguid varchar(100)" +
                    ")";
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<TaskSimpleBean> queryAll() {
        if (dbProvider == null) return new ArrayList<>();
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return new ArrayList<>();

        // No ORDER BY is given, so rows come back in SQLite's own order. The empty argument array
        // means the text has no placeholders.
        Cursor cursor = db.rawQuery("SELECT * FROM " + "TABLE_TASK_CONTENT", new String[]{});

        List<TaskSimpleBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * The caller's statement runs as written with no bind arguments, so it must contain no ?
     * placeholders. Each result row goes through cursorToBean, which looks up columns by their
     * names in the result set.
     */
    public List<TaskSimpleBean> queryBySql(String sql) {
        if (dbProvider == null) return new ArrayList<>();
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return new ArrayList<>();

        Cursor cursor = db.rawQuery(sql, new String[]{});

        List<TaskSimpleBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list;
    }

    public TaskSimpleBean queryByTaskId(String taskOnlyKey) {
        if (dbProvider == null) return null;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return null;

        // Bound parameter with LIMIT 1: if several rows share a taskId, only the first one SQLite
        // returns is used. A null key is bound as the text "null".
        Cursor cursor = db.query("TABLE_TASK_CONTENT", null, "taskId = ?",
                new String[]{String.valueOf(taskOnlyKey)}, null, null, null, "1");

        List<TaskSimpleBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list.size() > 0 ? list.get(0) : null;
    }

    public TaskSimpleBean queryByMzguid(String taskOnlyKey) {
        if (dbProvider == null) return null;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return null;

        // Same single-row lookup as queryByTaskId but on mzguid, so a null key is also bound as
        // the text "null" and only the first match is returned.
        Cursor cursor = db.query("TABLE_TASK_CONTENT", null, "mzguid = ?",
                new String[]{String.valueOf(taskOnlyKey)}, null, null, null, "1");

        List<TaskSimpleBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list.size() > 0 ? list.get(0) : null;
    }

    public void save(TaskSimpleBean data) {
        if (data == null) return;
        // The partial values are built before the lookup but used only on the update branch.
        ContentValues values = toPartialValues(data);
        if (values == null) return;

        // Existence is decided by taskId alone. A bean with a null taskId is looked up as the text
        // "null".
        if (queryByTaskId(data.getTaskId()) == null) {
            // A new row gets every mapped column, including taskId, dataType and mzguid, from the
            // full toValues set.
            insertRow(toValues(data));
        } else {
            // An update writes only the partial set, so taskId, dataType, mzguid and the alloted
            // columns left out of it keep their stored values. Every row with this taskId is
            // updated, not just the one queryByTaskId returned.
            updateRow(values, "taskId = ?", new String[]{data.getTaskId()});
        }

    }

    public void execSql(String sql) {
        // The statement runs directly on the manager's database, with none of the null checks the
        // other methods make. A null provider or database raises NullPointerException here, and
        // SQL errors propagate to the caller.
        dbProvider.getDatabase().execSQL(sql);
    }

    /**
     * There is no lookup first, so calling this twice with the same taskId leaves two rows; later
     * taskId lookups then see only one of them, while save updates both.
     */
    public void insert(TaskSimpleBean data) {
        if (data == null) return;
        ContentValues values = toValues(data);
        if (values == null) return;

        insertRow(values);
    }

    /**
     * Columns are read by name, so this also works on cursors from queryBySql with a different
     * column order. id and the four page columns are not read, so those bean fields keep whatever
     * new TaskSimpleBean() gives them.
     */
    public TaskSimpleBean cursorToBean(Cursor cursor) {
        TaskSimpleBean task = new TaskSimpleBean();

        task.setBatchId(readString(cursor, "batchId"));
        task.setBatchName(readString(cursor, "batchName"));
        task.setTaskId(readString(cursor, "taskId"));
        task.setTaskPosition(readString(cursor, "taskPosition"));
        task.setWkt(readString(cursor, "wkt"));
        task.setZqDescribe(readString(cursor, "zqDescribe"));
        task.setUserId(readString(cursor, "userId"));
        task.setUserName(readString(cursor, "userName"));
        task.setCreatTime(readString(cursor, "creatTime"));
        task.setEnable(readString(cursor, "enable"));
        task.setDescribe(readString(cursor, "describe"));
        task.setAllotedSystemCode(readString(cursor, "allotedSystemCode"));
        task.setAllotedSystemName(readString(cursor, "allotedSystemName"));
        task.setAllotedId(readString(cursor, "allotedId"));
        task.setAllotedUserId(readString(cursor, "allotedUserId"));
        task.setAllotedUserName(readString(cursor, "allotedUserName"));
        task.setAllotedPosition(readString(cursor, "allotedPosition"));
        task.setAllotedDescribe(readString(cursor, "allotedDescribe"));
        task.setAllotedSTATUS(readString(cursor, "allotedSTATUS"));
        task.setAllotedTime(readString(cursor, "allotedTime"));
        task.setReceivedTime(readString(cursor, "receivedTime"));
        task.setDoTaskTime(readString(cursor, "doTaskTime"));
        task.setResponseUserId(readString(cursor, "responseUserId"));
        task.setResponseUserName(readString(cursor, "responseUserName"));
        task.setResponseTime(readString(cursor, "responseTime"));
        task.setResponseDescribe(readString(cursor, "responseDescribe"));
        task.setResponseStatus(readString(cursor, "responseStatus"));
        task.setRecordStatus(readString(cursor, "recordStatus"));

        task.setXhZzjgCode(readString(cursor, "xhZzjgCode"));
        task.setXhZzjgName(readString(cursor, "xhZzjgName"));
        task.setXhZzjgFullName(readString(cursor, "xhZzjgFullName"));
        task.setAllotXhZzjgCode(readString(cursor, "allotXhZzjgCode"));
        task.setAllotXhZzjgName(readString(cursor, "allotXhZzjgName"));
        task.setAllotXhZzjgFullName(readString(cursor, "allotXhZzjgFullName"));
        task.setHandleXhZzjgCode(readString(cursor, "handleXhZzjgCode"));
        task.setHandleXhZzjgName(readString(cursor, "handleXhZzjgName"));
        task.setHandleXhZzjgFullName(readString(cursor, "handleXhZzjgFullName"));

        task.setContentText(readString(cursor, "contentText"));
        task.setFiles(readString(cursor, "files"));
        task.setDataType(readString(cursor, "dataType"));
        task.setMzguid(readString(cursor, "mzguid"));

        return task;
    }

    public ContentValues toValues(TaskSimpleBean task) {
        if (task == null) return null;
        // id is omitted so SQLite assigns it, and the page columns are omitted so rows inserted
        // through this method hold NULL there. A null getter value is stored as NULL.
        ContentValues values = new ContentValues();

        values.put("batchId", task.getBatchId());
        values.put("batchName", task.getBatchName());
        values.put("taskId", task.getTaskId());
        values.put("taskPosition", task.getTaskPosition());
        values.put("wkt", task.getWkt());
        values.put("zqDescribe", task.getZqDescribe());
        values.put("userId", task.getUserId());
        values.put("userName", task.getUserName());
        values.put("creatTime", task.getCreatTime());
        values.put("enable", task.getEnable());
        values.put("describe", task.getDescribe());
        values.put("allotedSystemCode", task.getAllotedSystemCode());
        values.put("allotedSystemName", task.getAllotedSystemName());
        values.put("allotedId", task.getAllotedId());
        values.put("allotedUserId", task.getAllotedUserId());
        values.put("allotedUserName", task.getAllotedUserName());
        values.put("allotedPosition", task.getAllotedPosition());
        values.put("allotedDescribe", task.getAllotedDescribe());
        values.put("allotedSTATUS", task.getAllotedSTATUS());
        values.put("allotedTime", task.getAllotedTime());
        values.put("receivedTime", task.getReceivedTime());
        values.put("doTaskTime", task.getDoTaskTime());
        values.put("responseUserId", task.getResponseUserId());
        values.put("responseUserName", task.getResponseUserName());
        values.put("responseTime", task.getResponseTime());
        values.put("responseDescribe", task.getResponseDescribe());
        values.put("responseStatus", task.getResponseStatus());
        values.put("recordStatus", task.getRecordStatus());

        values.put("xhZzjgCode", task.getXhZzjgCode());
        values.put("xhZzjgName", task.getXhZzjgName());
        values.put("xhZzjgFullName", task.getXhZzjgFullName());
        values.put("allotXhZzjgCode", task.getAllotXhZzjgCode());
        values.put("allotXhZzjgName", task.getAllotXhZzjgName());
        values.put("allotXhZzjgFullName", task.getAllotXhZzjgFullName());
        values.put("handleXhZzjgCode", task.getHandleXhZzjgCode());
        values.put("handleXhZzjgName", task.getHandleXhZzjgName());
        values.put("handleXhZzjgFullName", task.getHandleXhZzjgFullName());

        values.put("contentText", task.getContentText());
        values.put("files", task.getFiles());
        values.put("dataType", task.getDataType());
        values.put("mzguid", task.getMzguid());

        return values;
    }

    // Subset of the columns used by save(); leaves out taskId, dataType, mzguid and several alloted* columns
    public ContentValues toPartialValues(TaskSimpleBean task) {
        // Besides the columns named above, allotedUserId, allotedUserName, allotedPosition,
        // allotedDescribe and allotedTime are absent, so an update leaves them as stored. Any
        // included getter that returns null overwrites its stored value with NULL.
        if (task == null) return null;
        ContentValues values = new ContentValues();

        values.put("batchId", task.getBatchId());
        values.put("batchName", task.getBatchName());
        values.put("taskPosition", task.getTaskPosition());
        values.put("wkt", task.getWkt());
        values.put("zqDescribe", task.getZqDescribe());
        values.put("userId", task.getUserId());
        values.put("userName", task.getUserName());
        values.put("creatTime", task.getCreatTime());
        values.put("enable", task.getEnable());
        values.put("describe", task.getDescribe());
        values.put("allotedSystemCode", task.getAllotedSystemCode());
        values.put("allotedSystemName", task.getAllotedSystemName());
        values.put("allotedId", task.getAllotedId());
        values.put("allotedSTATUS", task.getAllotedSTATUS());
        values.put("receivedTime", task.getReceivedTime());
        values.put("doTaskTime", task.getDoTaskTime());
        values.put("responseUserId", task.getResponseUserId());
        values.put("responseUserName", task.getResponseUserName());
        values.put("responseTime", task.getResponseTime());
        values.put("responseDescribe", task.getResponseDescribe());
        values.put("responseStatus", task.getResponseStatus());
        values.put("recordStatus", task.getRecordStatus());

        values.put("xhZzjgCode", task.getXhZzjgCode());
        values.put("xhZzjgName", task.getXhZzjgName());
        values.put("xhZzjgFullName", task.getXhZzjgFullName());
        values.put("allotXhZzjgCode", task.getAllotXhZzjgCode());
        values.put("allotXhZzjgName", task.getAllotXhZzjgName());
        values.put("allotXhZzjgFullName", task.getAllotXhZzjgFullName());
        values.put("handleXhZzjgCode", task.getHandleXhZzjgCode());
        values.put("handleXhZzjgName", task.getHandleXhZzjgName());
        values.put("handleXhZzjgFullName", task.getHandleXhZzjgFullName());

        values.put("contentText", task.getContentText());
        values.put("files", task.getFiles());

        return values;
    }

    public long insertRow(ContentValues values) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        // Returns the new row id, -1 if SQLite rejects the insert, or 0 when no database is
        // available.
        return db.insert("TABLE_TASK_CONTENT", null, values);
    }

    public int updateRow(ContentValues values, String whereClause, String[] whereArgs) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        // Returns how many rows matched and were changed, or 0 when no database is available.
        return db.update("TABLE_TASK_CONTENT", values, whereClause, whereArgs);
    }

    @Override
    public String readString(Cursor cursor, String columnName) {
        // Each reader passes this DAO as the reader argument to the matching CursorReaders helper.
        return CursorReaders.readString(this, cursor, columnName);
    }

    @Override
    public double readDouble(Cursor cursor, String columnName) {
        return CursorReaders.readDouble(this, cursor, columnName);
    }

    @Override
    public int readInt(Cursor cursor, String columnName) {
        return CursorReaders.readInt(this, cursor, columnName);
    }

}
