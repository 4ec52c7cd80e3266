/*
 * Collects a query's rows as records of one table. fromCursor walks a cursor once, copying each
 * non-blob column as text into a new CheckErrorRecord, and keeps the column names separately. Rows
 * are read by index, with out-of-range indexes giving null, and isColumnVisible filters columns
 * for lists.
 */
package com.draderio.core.data.table;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows a query gave, each a CheckErrorRecord of the queried table, with the column names.
 * Blob columns (geometry) are left out of the rows.
 */
public class QueryResult {

    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private final ArrayList<CheckErrorRecord> rows = new ArrayList<>();

    public QueryResult(String tableName) {
        this.tableName = tableName;
    }

    public static QueryResult fromCursor(String tableName, Cursor c) {
        QueryResult result = new QueryResult(tableName);
        // Columns include every cursor column, blob ones too, so getColumnCount can exceed the
        // values a record holds. The cursor is read from its current position and is not closed
        // here.
        result.columns.addAll(Arrays.asList(c.getColumnNames()));
        while (c.moveToNext()) {
            CheckErrorRecord record = new CheckErrorRecord(tableName);
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                    record.putValue(c.getColumnName(i), c.getString(i));
                }
            }
            // Runs after every value of the row has been put, before the record joins the result.
            record.clearChanges();
            result.rows.add(record);
        }
        return result;
    }

    public String getTableName() {
        return tableName;
    }

    public int getCount() {
        return rows.size();
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean hasNoData() {
        return rows.isEmpty();
    }

    /** The record at the index, null past the end. */
    public CheckErrorRecord getRecord(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public CheckErrorRecord getRow(int index) {
        return getRecord(index);
    }

    /**
     * These three return the live list, so a caller's changes alter this result.
     */
    public ArrayList<CheckErrorRecord> getRecords() {
        return rows;
    }

    public ArrayList<CheckErrorRecord> getRows() {
        return rows;
    }

    public ArrayList<CheckErrorRecord> toList() {
        return rows;
    }

    public void addRow(CheckErrorRecord record) {
        rows.add(record);
    }

    /**
     * Only checks that the index is in range; nothing is moved.
     */
    public boolean moveTo(int index) {
        return getRecord(index) != null;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int index) {
        return columns.get(index);
    }

    /** The key, the record guid and the geometry are not shown in lists. */
    public boolean isColumnVisible(int index) {
        String name = columns.get(index);
        // Names are matched ignoring case, so "Geometry" or "PK_UID" are hidden too. getColumnName
        // past the end throws rather than returning null.
        return !name.equalsIgnoreCase(DataRow.PRIMARY_KEY) && !name.equalsIgnoreCase("MZGUID")
                && !name.equalsIgnoreCase("GEOMETRY");
    }
}
