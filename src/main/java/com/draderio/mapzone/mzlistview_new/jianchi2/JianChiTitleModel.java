/*
 * Keeps the dimensions a tally's list is drawn with: row and column counts, the field heading the
 * first column, and row heights stored sparsely. Any row without its own height uses 40 dp,
 * converted to pixels once at construction.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.util.SparseIntArray;

import com.draderio.core.data.table.FieldInfo;

/**
 * The shape of a tally's list: its rows, its columns, each row's height (40 dp unless set) and the
 * field that heads the first column.
 */
public class JianChiTitleModel {
    private final SparseIntArray rowHeights = new SparseIntArray();
    private final int defaultRowHeight;
    private int rowCount;
    private int columnCount;
    private FieldInfo field;

    public JianChiTitleModel(Context context) {
        // The cast truncates: at density 2.0 the default is 80 pixels, and at 1.33 it is 53.
        defaultRowHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public void setRowHeight(int row, int height) {
        rowHeights.put(row, height);
    }

    public int getRowHeight(int row) {
        // Negative keys work, so the title row -1 can have its own height.
        return rowHeights.get(row, defaultRowHeight);
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public FieldInfo getField() {
        return field;
    }

    public void setField(FieldInfo field) {
        this.field = field;
    }
}
