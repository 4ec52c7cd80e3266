/*
 * Shows records as a plain list. Each column is a field from the settings under its title, each
 * row is a record numbered from 1, and each cell is the record's value for that field.
 */
package com.lorvetec.common.table.adapter;

import android.content.Context;

import com.lorvetec.common.table.config.ExcelConfig;
import com.lorvetec.common.table.config.ExcelFieldConfig;

import java.util.List;

/**
 * A list of records, one column a field, at most rowLimit rows.
 */
public class ExcelSimpleAdapter extends ExcelAdapter {
    private final ExcelFieldConfig config;
    private final int rowLimit;

    public ExcelSimpleAdapter(Context context, ExcelFieldConfig config, int rowLimit, List<String> codes) {
        super(context);
        this.config = config;
        this.rowLimit = rowLimit;
    }

    @Override
    public int getColumnCount() {
        return config.getFields().size();
    }

    @Override
    public int getRowCount() {
        // Records beyond rowLimit stay in the list but are not shown; with 30 records and a limit
        // of 20, rows 1 to 20 appear.
        return Math.min(rows.size(), rowLimit);
    }

    @Override
    public String getColumnTitle(int column) {
        return config.getFields().get(column).getTitle();
    }

    @Override
    public String getRowTitle(int row) {
        // Row titles count from 1, while row indexes start at 0.
        return Integer.toString(row + 1);
    }

    @Override
    public String getCellText(int row, int column) {
        ExcelConfig.Field field = config.getFields().get(column);
        // The row index is always below getRowCount, so it stays within both the record list and
        // the limit.
        return rows.get(row).getValue(field.getFieldName());
    }
}
