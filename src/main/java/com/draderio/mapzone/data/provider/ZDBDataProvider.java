package com.draderio.mapzone.data.provider;

import android.database.sqlite.SQLiteDatabase;

/**
 * The provider of a workspace's .zdb: the database behind the spatial library's data source handle.
 * The attached flag of the callers changes nothing here.
 */
public class ZDBDataProvider extends LocalDataProvider {

    private final UniNativeDB nativeDB;
    private final String path;

    public ZDBDataProvider(long handle, String path, boolean attached) {
        this.nativeDB = new UniNativeDB(handle);
        this.path = path;
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        return nativeDB.getDatabase();
    }

    @Override
    public String getPath() {
        return path;
    }
}
