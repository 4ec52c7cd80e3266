package com.draderio.mapzone.data.provider;

import android.database.Cursor;

/**
 * Receives the rows of DataProvider.query(CursorCallback, sql): the cursor, then the same rows as
 * the native cursor.
 */
public interface CursorCallback {

    void onCursor(Cursor c);

    default void onRecordCursor(UniNativeDBCursor cursor) {
    }
}
