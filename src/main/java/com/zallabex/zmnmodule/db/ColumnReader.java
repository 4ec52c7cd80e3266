/*
 * Reads a named column from a cursor's current row as text, double or int.
 */
package com.zallabex.zmnmodule.db;

import android.database.Cursor;

public interface ColumnReader {
    String readString(Cursor cursor, String columnName);

    double readDouble(Cursor cursor, String columnName);

    int readInt(Cursor cursor, String columnName);
}
