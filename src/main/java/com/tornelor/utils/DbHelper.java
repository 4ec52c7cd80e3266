/*
 * Wraps one SQLite database that is opened from a file path, or created there if it does not
 * exist. The connection stays open for every call until close is called, after which the helper
 * must not be used. exec and execSql run the same statement, and query returns a cursor that the
 * caller must close.
 */
package com.tornelor.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 直接打开 .zdb（SQLite）文件的读写帮助类
 */
public class DbHelper {
    private final SQLiteDatabase database;

    public DbHelper(String path) {
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public void exec(String sql) {
        database.execSQL(sql);
    }

    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public Cursor query(String sql) {
        return database.rawQuery(sql, null);
    }

    /**
     * Lists the tables recorded in sqlite_master in the order SQLite returns them; a database with
     * no tables gives an empty array.
     */
    public String[] getTableNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names.toArray(new String[0]);
    }

    public boolean tableExists(String tableName) {
        // The name is bound as a parameter and compared in upper case, so "fl_sys_datareg" finds
        // FL_SYS_DATAREG.
        try (Cursor cursor = database.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND upper(name) = upper(?)", new String[]{tableName})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    public boolean hasTable(String tableName) {
        return tableExists(tableName);
    }

    public void close() {
        database.close();
    }
}
