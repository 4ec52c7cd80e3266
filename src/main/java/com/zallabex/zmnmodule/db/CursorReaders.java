/*
 * Static typed reads of a named column from a cursor's current row, used by ColumnReader
 * implementations such as BusinessContentDao.
 */
package com.zallabex.zmnmodule.db;

import android.database.Cursor;

public final class CursorReaders {

    public static String readString(ColumnReader reader, Cursor cursor, String columnName) {
        // getColumnIndex gives -1 when the result set has no such column. That case returns ""
        // here and 0 in the numeric readers instead of throwing.
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            return "";
        }
        return cursor.getString(index);
    }

    public static double readDouble(ColumnReader reader, Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            return 0;
        }
        return cursor.getDouble(index);
    }

    public static int readInt(ColumnReader reader, Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            return 0;
        }
        return cursor.getInt(index);
    }
}
