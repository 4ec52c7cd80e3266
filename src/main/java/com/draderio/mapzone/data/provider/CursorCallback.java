package com.draderio.mapzone.data.provider;

import android.database.Cursor;

/**
 * Receives the rows of DataProvider.query(CursorCallback, sql). The native cursor arrives under
 * either of its two names; the provider calls onUniCursor, which hands on to onRecordCursor.
 */
public interface CursorCallback {

    void onCursor(Cursor c);

    default void onUniCursor(UniNativeDBCursor cursor) {
        onRecordCursor(cursor);
    }

    default void onRecordCursor(UniNativeDBCursor cursor) {
    }
}
