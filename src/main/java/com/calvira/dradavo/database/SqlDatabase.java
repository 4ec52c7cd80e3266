/*
 * Wraps one SQLiteDatabase handle, which open replaces and close drops. Every accessor other than
 * open, isOpen and close throws IllegalStateException when no database is open. execSql, insert,
 * delete and update run a WAL checkpoint after writing, and query runs one before reading, so
 * changes reach the main database file; open and close also checkpoint before closing the old
 * handle.
 */
package com.calvira.dradavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SqlDatabase {
    private SQLiteDatabase db;

    public static SqlDatabase create() {
        return new SqlDatabase();
    }

    public boolean open(File dbFile) {

        // Reopening checkpoints and closes the previous handle first, so only one connection is
        // held.
        if (db != null) {
            checkpoint();
            db.close();
        }

        db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        return db != null;
    }

    /**
     * A PRAGMA sent through rawQuery runs only once its cursor is stepped.
     */
    private void checkpoint() {
        Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint;", null);
        cursor.moveToFirst();
        cursor.close();
    }

    public int getVersion() {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        return db.getVersion();
    }

    public boolean isOpen() {
        if (db == null) {
            return false;
        }
        return db.isOpen();
    }

    public int execSql(String sql) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        int rc = 0;

        try {
            db.execSQL(sql);
            // 同步WAL
            checkpoint();
        } catch (Exception e) {
            // Returns 0 on success and -1 on any exception, including one from the checkpoint
            // after the statement already ran.
            rc = -1;
            e.printStackTrace();
        }

        return rc;
    }

    public void close() {
        if (db != null) {
            checkpoint();
            db.close();
            // Nulling the field makes later calls throw and isOpen return false, and lets close be
            // called again without effect.
            db = null;
        }
    }

    public Cursor rawQuery(String sql, String[] args) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        // Unlike query, this runs no checkpoint first; the caller owns and must close the returned
        // cursor.
        return db.rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        // 查询时同步WAL
        checkpoint();

        return db.query(table, columns, selection, selectionArgs, null, null, null);
    }

    public long insert(String table, ContentValues values) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        long rowId = db.insert(table, null, values);
        // 同步WAL
        checkpoint();

        return rowId;
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        int affectedRows = db.delete(table, selection, selectionArgs);
        // 同步WAL
        checkpoint();

        return affectedRows;
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        int affectedRows = db.update(table, values, where, args);
        // 同步WAL
        checkpoint();

        return affectedRows;
    }

    public void setVersion(int version) {
        if (db == null) {
            throw new IllegalStateException("db is null");
        }

        // Only raises the version: with 8 stored, setVersion(5) or setVersion(8) does nothing.
        if (getVersion() >= version) {
            return;
        }
        db.setVersion(version);
    }
}
