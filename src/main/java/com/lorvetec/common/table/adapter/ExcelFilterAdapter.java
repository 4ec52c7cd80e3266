/*
 * Tallies records in a grid: each row title is an index class and each column a code. For each
 * cell, count scans all records, matching the class as a whole number and the code as exact text.
 * A tap changes the record list according to the mode set by selectFilter and then notifies the
 * table, so the counts are recomputed on the next redraw. setIndexValues and setValues replace the
 * axes and also notify.
 */
package com.lorvetec.common.table.adapter;

import android.content.Context;

import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.table.config.ExcelSelectConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A tally: rows are the index classes, columns the codes and a last column their sum; a cell counts
 * the records of its class and code. In mode 0 a tap adds a record, in mode 1 it removes one.
 */
public class ExcelFilterAdapter extends ExcelAdapter {
    public static final int MODE_ADD = 0;
    public static final int MODE_REMOVE = 1;
    public static final int MODE_INPUT = 2;
    private final ExcelSelectConfig config;
    private List<String> indexValues = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    private int mode = MODE_ADD;

    public ExcelFilterAdapter(Context context, ExcelSelectConfig config) {
        super(context);
        this.config = config;
    }

    public void setIndexValues(List<String> indexValues) {
        // Null becomes an empty list; a list that is given is kept as it is, not copied.
        this.indexValues = indexValues == null ? new ArrayList<String>() : indexValues;
        notifyChanged();
    }

    public void setValues(List<String> values) {
        this.values = values == null ? new ArrayList<String>() : values;
        notifyChanged();
    }

    public void selectFilter(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int getColumnCount() {
        // One column per code, plus the sum column at index values.size().
        return values.size() + 1;
    }

    @Override
    public int getRowCount() {
        return indexValues.size();
    }

    @Override
    public String getColumnTitle(int column) {
        return column == values.size() ? "合计" : values.get(column);
    }

    @Override
    public String getRowTitle(int row) {
        return indexValues.get(row);
    }

    private boolean sameIndex(FormModel record, int row) {
        try {
            // The record's index value is parsed as a double and cut to an int, so "2.0" and "2.7"
            // both match a row titled "2".
            return (int) Double.parseDouble(record.getValue(config.getIndexField().getFieldName()))
                    == Integer.parseInt(indexValues.get(row));
        } catch (NumberFormatException e) {
            // A record value or row title that does not parse as a number matches nothing; a row
            // titled "2.5" therefore always counts 0.
            return false;
        }
    }

    /**
     * @param column a code's column, or the sum column
     */
    public int count(int row, int column) {
        int n = 0;
        String codeField = config.getCodeField().getFieldName();
        for (FormModel record : rows) {
            // In the sum column any code counts; with codes A and B, column 2 counts all records
            // of the row's class.
            if (sameIndex(record, row) && (column == values.size() || values.get(column).equals(record.getValue(codeField)))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public String getCellText(int row, int column) {
        int n = count(row, column);
        // Zero shows as an empty cell, so only cells with records show a number.
        return n == 0 ? "" : Integer.toString(n);
    }

    @Override
    public void onCellClick(int row, int column) {
        // Taps on the sum column, or taps with no listener to make records, do nothing, not even a
        // redraw.
        if (column >= values.size() || cellListener == null) {
            return;
        }
        String codeField = config.getCodeField().getFieldName();
        if (mode == MODE_ADD) {
            HashMap<String, String> map = new HashMap<>();
            map.put(config.getIndexField().getFieldName(), indexValues.get(row));
            map.put(codeField, values.get(column));
            // The listener builds the record from the row's class and the column's code; a null
            // result adds nothing.
            FormModel record = cellListener.createFormModel(config, map);
            if (record != null) {
                rows.add(record);
            }
        } else if (mode == MODE_REMOVE) {
            // Scanning from the end removes the last matching record in the list, and only one per
            // tap.
            for (int i = rows.size() - 1; i >= 0; i--) {
                FormModel record = rows.get(i);
                if (sameIndex(record, row) && values.get(column).equals(record.getValue(codeField))) {
                    rows.remove(i);
                    break;
                }
            }
        }
        // In any other mode the records are left as they are, but the table is still told to
        // redraw.
        notifyChanged();
    }
}
