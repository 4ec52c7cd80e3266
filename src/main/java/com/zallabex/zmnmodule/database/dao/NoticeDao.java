/*
 * Stores notices in a local SQLite table and converts rows to and from XhNotice by column name.
 * Each method fetches the database from DatabaseManager per call and returns an empty list, null,
 * false or 0 when it is missing. Only createTable catches exceptions. save looks the notice up
 * with queryById, then inserts or updates through insertRow or updateRow. The table must exist,
 * through createTable, before any query or write.
 */
package com.zallabex.zmnmodule.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.db.ColumnReader;
import com.zallabex.zmnmodule.db.CursorReaders;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class NoticeDao implements ColumnReader {
    private DatabaseManager dbProvider;

    public NoticeDao(DatabaseManager dbProvider) {
        this.dbProvider = dbProvider;
    }

    public boolean createTable() {
        if (dbProvider == null) return false;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return false;

        try {
            // IF NOT EXISTS makes repeat calls succeed without altering a table that already
            // exists.
            String sql = "CREATE TABLE IF NOT EXISTS TABLE_NOTICE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "msg_content varchar(200)," +
                    "msg_priority INTEGER," +
                    "msg_time varchar(200)," +
                    "sender varchar(200)," +
                    "xh_is_commited INTEGER" +
                    ")";
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<XhNotice> queryAll() {
        if (dbProvider == null) return new ArrayList<>();
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return new ArrayList<>();

        // id DESC returns the highest ids first; with AUTOINCREMENT ids only grow, so the most
        // recently inserted notice is first in the list.
        Cursor cursor = db.query("TABLE_NOTICE", null, null, null, null, null, "id DESC");

        List<XhNotice> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToNotice(cursor));
        }
        cursor.close();
        return list;
    }

    public XhNotice queryById(int tableKey) {
        if (dbProvider == null) return null;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return null;

        // The id is written into the clause as a quoted literal, so 42 gives id = '42' with LIMIT
        // 1. SQLite applies the column's integer affinity to '42' before comparing, so row 42
        // matches.
        Cursor cursor = db.query("TABLE_NOTICE", null, "id = '" +
                tableKey + "'", null, null, null, null, "1");

        List<XhNotice> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToNotice(cursor));
        }
        cursor.close();
        return list.size() > 0 ? list.get(0) : null;
    }

    public void save(int tableKey, XhNotice data) {
        if (data == null) return;
        ContentValues values = toValues(data);
        if (values == null) return;

        // tableKey is used only to find the row. toValues carries no id, so a missing notice is
        // inserted under a fresh id rather than tableKey, and an update keeps the existing id.
        if (queryById(tableKey) == null) {
            insertRow(values);
        } else {
            updateRow(values, "id = ?", new String[]{tableKey + ""});
        }
    }

    public int updateRow(ContentValues values, String whereClause, String[] whereArgs) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        return db.update("TABLE_NOTICE", values, whereClause, whereArgs);
    }

    public long insertRow(ContentValues values) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        // Returns the new row id, -1 if SQLite rejects the insert, or 0 when no database is
        // available.
        return db.insert("TABLE_NOTICE", null, values);
    }

    private XhNotice cursorToNotice(Cursor cursor) {
        XhNotice notice = new XhNotice();
        // Columns are read by name, so the SELECT column order does not matter; msg_priority and
        // xh_is_commited come back as ints.
        notice.setId(readInt(cursor, "id"));
        notice.setMsg_content(readString(cursor, "msg_content"));
        notice.setMsg_priority(readInt(cursor, "msg_priority"));
        notice.setMsg_time(readString(cursor, "msg_time"));
        notice.setSender(readString(cursor, "sender"));
        notice.setXh_is_commited(readInt(cursor, "xh_is_commited"));
        return notice;
    }

    private ContentValues toValues(XhNotice data) {
        if (data == null) return null;
        // This mirrors cursorToNotice minus id, so a notice read and saved again rewrites all five
        // data columns.
        ContentValues values = new ContentValues();
        values.put("msg_content", data.getMsg_content());
        values.put("msg_priority", data.getMsg_priority());
        values.put("msg_time", data.getMsg_time());
        values.put("sender", data.getSender());
        values.put("xh_is_commited", data.getXh_is_commited());
        return values;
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
