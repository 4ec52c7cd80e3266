package com.draderio.mapzone.data.provider;

import android.database.Cursor;

/**
 * Receives the rows of DataProvider.query/rawQuery(QueryCallback, sql), under either of the names
 * the callers implement; the provider calls onCursor and onNativeCursor.
 */
public interface QueryCallback {

    default void onCursor(Cursor cursor) {
        onResult(cursor);
    }

    default void onResult(Cursor cursor) {
    }

    default void onNativeCursor(UniNativeDBCursor cursor) {
        onResult(cursor);
    }

    default void onResult(UniNativeDBCursor cursor) {
    }
}
