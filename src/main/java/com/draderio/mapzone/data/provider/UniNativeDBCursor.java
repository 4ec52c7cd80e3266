package com.draderio.mapzone.data.provider;

import android.database.Cursor;

/**
 * Rows of a query on the native database, read forward from before the first row.
 */
public class UniNativeDBCursor {

    private final Cursor cursor;

    public UniNativeDBCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean isEmpty() {
        return cursor.getCount() == 0;
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }
}
