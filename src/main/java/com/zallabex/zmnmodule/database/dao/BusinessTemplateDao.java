/*
 * Stores template records in a local SQLite table and maps each row to and from
 * BusinessTemplateBean by column name. Every method asks DatabaseManager for the database on each
 * call. When the provider or database is missing, a method returns an empty list, null, false or
 * 0, and save does nothing. Only createTable catches exceptions; the other methods let SQLite
 * errors reach the caller. The table must exist, through createTable, before the queries and
 * writes run. save finds the current row through queryByKey and then picks insertRow or updateRow.
 */
package com.zallabex.zmnmodule.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallabex.zmnmodule.bean.BusinessTemplateBean;
import com.zallabex.zmnmodule.db.ColumnReader;
import com.zallabex.zmnmodule.db.CursorReaders;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class BusinessTemplateDao implements ColumnReader {
    /**
     * The database is fetched from here on each call rather than cached, so a database that
     * becomes available later is picked up.
     */
    private DatabaseManager dbProvider;

    public BusinessTemplateDao(DatabaseManager dbProvider) {
        this.dbProvider = dbProvider;
    }

    public boolean createTable() {
        if (dbProvider == null) return false;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return false;

        try {
            // IF NOT EXISTS lets repeated calls succeed and leaves an existing table untouched, so
            // editing this column list does not change a table already on the device.
            String sql = "CREATE TABLE IF NOT EXISTS TABLE_BUSINESS (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "bnusinessName varchar(200)," +
                    "bnusinessKey varchar(200)," +
                    "bnusinessVersion varchar(200)," +
                    "bnusinessJson TEXT," +
                    "sortOrder INTEGER," +
                    "icon varchar(200)" +
                    ")";
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<BusinessTemplateBean> queryAll() {
        if (dbProvider == null) return new ArrayList<>();
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return new ArrayList<>();

        // There is no selection and no ORDER BY, so every row comes back in SQLite's own order,
        // not sorted by sortOrder.
        Cursor cursor = db.query("TABLE_BUSINESS", null, null, null, null, null, null);

        List<BusinessTemplateBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list;
    }

    public BusinessTemplateBean queryByKey(String tableKey) {
        if (dbProvider == null) return null;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return null;

        // The key is bound as a parameter with LIMIT 1, so only the first matching row is
        // returned. A null key is bound as the text "null".
        Cursor cursor = db.query("TABLE_BUSINESS", null, "bnusinessKey = ?",
                new String[]{String.valueOf(tableKey)}, null, null, null, "1");

        List<BusinessTemplateBean> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursorToBean(cursor));
        }
        cursor.close();
        return list.size() > 0 ? list.get(0) : null;
    }

    public void save(String tableKey, BusinessTemplateBean data) {
        if (data == null) return;
        ContentValues values = toValues(data);
        if (values == null) return;

        // tableKey only selects the row, while every written column, including bnusinessKey, comes
        // from data. An update whose tableKey differs from data's key therefore moves that row to
        // data's key.
        if (queryByKey(tableKey) == null) {
            insertRow(values);
        } else {
            updateRow(values, "bnusinessKey = ?", new String[]{tableKey});
        }
    }

    public int deleteRows(String whereClause, String[] whereArgs) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        // Returns the number of rows removed; a null whereClause removes every row.
        return db.delete("TABLE_BUSINESS", whereClause, whereArgs);
    }

    public int updateRow(ContentValues values, String whereClause, String[] whereArgs) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        return db.update("TABLE_BUSINESS", values, whereClause, whereArgs);
    }

    public long insertRow(ContentValues values) {
        if (dbProvider == null) return 0;
        SQLiteDatabase db = dbProvider.getDatabase();
        if (db == null) return 0;

        // Returns the new row id, -1 if SQLite rejects the insert, or 0 when no database is
        // available.
        return db.insert("TABLE_BUSINESS", null, values);
    }

    private BusinessTemplateBean cursorToBean(Cursor cursor) {
        BusinessTemplateBean bean = new BusinessTemplateBean();
        bean.setId(readInt(cursor, "id"));
        bean.setBnusinessJson(readString(cursor, "bnusinessJson"));
        bean.setBnusinessKey(readString(cursor, "bnusinessKey"));
        bean.setBnusinessName(readString(cursor, "bnusinessName"));
        bean.setBnusinessVersion(readString(cursor, "bnusinessVersion"));
        bean.setSortOrder(readInt(cursor, "sortOrder"));
        bean.setIcon(readString(cursor, "icon"));
        return bean;
    }

    private ContentValues toValues(BusinessTemplateBean data) {
        if (data == null) return null;
        // id is not put, so SQLite assigns it on insert and an update leaves it unchanged.
        ContentValues values = new ContentValues();
        values.put("bnusinessName", data.getBnusinessName());
        values.put("bnusinessKey", data.getBnusinessKey());
        values.put("bnusinessVersion", data.getBnusinessVersion());
        values.put("bnusinessJson", data.getBnusinessJson());
        values.put("sortOrder", data.getSortOrder());
        values.put("icon", data.getIcon());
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
