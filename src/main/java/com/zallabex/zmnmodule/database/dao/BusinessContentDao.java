/*
 * Stores business content records in the TABLE_BUSINESS_CONTENT SQLite table, mapping each row to
 * and from a BusinessContentBean. Every method asks the DatabaseManager for its current database
 * at call time and returns an empty, null or zero result when the manager or the database is
 * missing, so the DAO follows whichever user database is open. Reads go through cursorToBean and
 * writes go through beanToValues. saveOrUpdate combines findByUid with insertRow or updateWhere to
 * keep one row per uid.
 */
package com.zallabex.zmnmodule.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.db.ColumnReader;
import com.zallabex.zmnmodule.db.CursorReaders;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ColumnReader only to forward each typed column read to the static helpers in
 * CursorReaders.
 */
public class BusinessContentDao implements ColumnReader {
    /**
     * Only the manager is kept, and the database is fetched from it on each call, because the
     * manager builds its DAOs before any database is opened.
     */
    private DatabaseManager manager;

    public BusinessContentDao(DatabaseManager manager) {
        this.manager = manager;
    }


    /**
     * IF NOT EXISTS lets this run on every open of the same file without error. Returns false when
     * there is no manager or database or when the SQL throws, and true otherwise. The column
     * names, spelling included, must match those used by cursorToBean and beanToValues.
     */
    public boolean createTable() {
        if (manager == null) {
            return false;
        }

        SQLiteDatabase database = manager.getDatabase();

        if (database == null) {
            return false;
        }

        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_BUSINESS_CONTENT" + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +

                    "bnusinessUid varchar(200),bnusinessJson TEXT,bnusinessKey varchar(200),uploadLoadStatus varchar(200),gpsX DOUBLE," +
                    "gpsY DOUBLE,uploadDate DATETIME," +
                    "insertDate DATETIME)");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Runs the given SQL with no bound arguments and maps every returned row. Any exception is
     * printed, and the rows collected before it are returned, so a failed query shows up as a
     * short or empty list.
     */
    public List<BusinessContentBean> queryRaw(String sql) {
        if (manager == null) {
            return new ArrayList<BusinessContentBean>();
        }

        List<BusinessContentBean> list = new ArrayList<BusinessContentBean>();
        Cursor cursor = null;

        try {
            SQLiteDatabase DB = manager.getDatabase();

            if (DB == null) {
                return new ArrayList<BusinessContentBean>();
            }

            cursor = DB.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                BusinessContentBean item = cursorToBean(cursor);
                list.add(item);
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the first row whose uid equals the argument, or null when none matches or no
     * database is open; the limit "1" keeps the list to one row. String.valueOf turns a null uid
     * into the text "null", which is then bound as an ordinary value.
     */
    public BusinessContentBean findByUid(String bnusinessUid) {
        if (manager == null) {
            return null;
        }

        SQLiteDatabase db = manager.getDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = db.query("TABLE_BUSINESS_CONTENT", null, "bnusinessUid = ?", new String[]{String.valueOf(bnusinessUid)},
                null, null, null, "1");
        List<BusinessContentBean> list = new ArrayList<BusinessContentBean>();

        while (cursor.moveToNext()) {
            BusinessContentBean item = cursorToBean(cursor);
            list.add(item);
        }

        cursor.close();

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 查询数据表内容
     *
     * @param selection     where语句
     * @param selectionArgs 参数
     * @param orderBy       排序
     * @return 所有记录
     */
    public List<BusinessContentBean> queryList(String selection, String[] selectionArgs, String orderBy, String limit) {
        if (manager == null) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = manager.getDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        // SQLiteDatabase.query treats a null selection, order or limit as no filter, no ordering
        // or no limit; limit is text such as "20" or "10,20".
        Cursor cursor = db.query("TABLE_BUSINESS_CONTENT", null, selection, selectionArgs, null, null, orderBy,
                limit);
        List<BusinessContentBean> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            BusinessContentBean item = cursorToBean(cursor);
            result.add(item);
        }

        cursor.close();

        return result;
    }

    /**
     * The lookup and the WHERE clause use the bnusinessUid argument, while the written values, uid
     * included, come from the model. Nothing is written for a null model. The id column is never
     * written, so an insert gets a fresh autoincrement id and an update keeps the existing one.
     */
    public void saveOrUpdate(String bnusinessUid, BusinessContentBean model) {

        if (model == null) {
            return;

        }

        ContentValues values = beanToValues(model);

        if (values == null) {
            return;
        }

        BusinessContentBean item = findByUid(bnusinessUid);

        if (item == null) {
            insertRow(values);
            RunLogger.log("事件表:" + "insertBy");

        } else {

            // Every mapped column is overwritten, insertDate included, so the model must carry the
            // stored insertDate to keep it.
            updateWhere(values, "bnusinessUid = ?", new String[]{bnusinessUid});
            RunLogger.log("事件表:" + "updateBy");
        }
    }

    /**
     * Returns the number of deleted rows, or 0 without a database; a null whereClause deletes
     * every row.
     */
    public   int deleteWhere(String whereClause, String[] whereArgs ) {
        if (manager == null) {
            return 0;
        }

        SQLiteDatabase database = manager.getDatabase();
        if (database == null) {
            return 0;
        }

        return database.delete("TABLE_BUSINESS_CONTENT", whereClause, whereArgs);
    }


    /**
     * Returns the number of changed rows, or 0 when no database is open.
     */
    public int updateWhere(ContentValues values, String whereClause, String[] whereArgs) {
        if (manager == null) {
            return 0;
        }

        SQLiteDatabase database = manager.getDatabase();

        if (database == null) {
            return 0;
        }

        return database.update("TABLE_BUSINESS_CONTENT", values, whereClause, whereArgs);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure; 0 here means no
     * database was open.
     */
    public long insertRow(ContentValues values) {
        if (manager == null) {
            return 0;
        }

        SQLiteDatabase database = manager.getDatabase();

        if (database == null) {
            return 0;
        }

        return database.insert("TABLE_BUSINESS_CONTENT", null, values);
    }


    /**
     * Unlike createTable, this does not catch exceptions from execSQL, so they reach the caller.
     */
    public void execSql(String sql) {
        if (manager == null) {
            return;
        }

        SQLiteDatabase database = manager.getDatabase();

        if (database == null) {
            return;
        }

        database.execSQL(sql);
    }


    /**
     * Builds a bean from the cursor's current row. A column absent from the result set yields ""
     * for text and 0 for numbers, while a SQL NULL in a text column comes back as null.
     */
    private BusinessContentBean cursorToBean(Cursor cursor) {
        BusinessContentBean model = new BusinessContentBean();
        model.setId(readInt(cursor, "id"));
        model.setBnusinessJson(readString(cursor, "bnusinessJson"));
        model.setBnusinessKey(readString(cursor, "bnusinessKey"));
        model.setBnusinessUid(readString(cursor, "bnusinessUid"));
        model.setUploadLoadStatus(readString(cursor, "uploadLoadStatus"));
        model.setGpsX(readDouble(cursor, "gpsX"));
        model.setGpsY(readDouble(cursor, "gpsY"));
        model.setUploadDate(readString(cursor, "uploadDate"));
        model.setInsertDate(readString(cursor, "insertDate"));

        return model;
    }

    /**
     * Maps every column except id, so the same values serve both insertRow and updateWhere.
     */
    private ContentValues beanToValues(BusinessContentBean model) {
        if (model == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("bnusinessJson", model.getBnusinessJson());
        values.put("bnusinessKey", model.getBnusinessKey());
        values.put("bnusinessUid", model.getBnusinessUid());
        values.put("uploadLoadStatus", model.getUploadLoadStatus());
        values.put("gpsX", model.getGpsX());
        values.put("gpsY", model.getGpsY());

        values.put("uploadDate", model.getUploadDate());
        values.put("insertDate", model.getInsertDate());

        return values;
    }

    @Override
    public String readString(Cursor cursor, String columnName) {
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
