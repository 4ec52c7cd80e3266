package com.draderio.core.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draderio.mapzone.data.provider.UniNativeDB;

/**
 * Writes what the native database holds in its journal through to the .zdb file.
 */
public class DatabaseSync {

    public static boolean flush(UniNativeDB nativeDB) {
        SQLiteDatabase db = nativeDB.getDatabase();
        if (db == null || !db.isOpen()) {
            return false;
        }
        Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        cursor.moveToFirst();
        cursor.close();
        return true;
    }
}
