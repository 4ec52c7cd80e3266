package com.draderio.mapzone.data.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.natives.ZdbNative;

/**
 * The SQLite database behind a data source handle of the spatial library.
 */
public class UniNativeDB {

    private final long handle;

    public UniNativeDB(long handle) {
        this.handle = handle;
    }

    public SQLiteDatabase getDatabase() {
        ZdbNative.Database database = ZdbNative.lookup(handle, ZdbNative.Database.class);
        return database == null ? null : database.db;
    }

    /**
     * Applies the connection parameters, "PRAGMA" settings separated by ';' (ConfigManager.initParam).
     */
    public boolean init(String param) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        if (param != null) {
            for (String pragma : param.split(";")) {
                if (!pragma.trim().isEmpty()) {
                    // The first row is fetched so the statement runs, and an SQLException here
                    // propagates to the caller.
                    Cursor cursor = db.rawQuery("PRAGMA " + pragma.trim(), null);
                    try {
                        cursor.moveToFirst();
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return true;
    }
}
