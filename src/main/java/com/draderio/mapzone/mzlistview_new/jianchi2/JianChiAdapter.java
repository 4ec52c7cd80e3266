package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;

import com.draderio.mapzone.mzlistview_new.ListRow;

import cn.dradavo.mapzone.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tally's data: the codes (one row each, in column 0), the values (getValues), and a count per
 * row and column, one column per value and item. Each count set is told to the listeners.
 */
public class JianChiAdapter extends BaseListAdapter {
    private final JianChiConfig config;
    private final List<String> items = new ArrayList<>();
    private final Map<String, String> cells = new HashMap<>();
    private final List<JianChiListener> listeners = new ArrayList<>();

    public JianChiAdapter(Context context, JianChiConfig config) {
        super(context, new ArrayList<Integer>(), new ArrayList<String>());
        this.config = config;
    }

    public void addListener(JianChiListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
    }

    public void setValues(List<String> values) {
        getValues().clear();
        getValues().addAll(values);
    }

    public void clear() {
        items.clear();
        getValues().clear();
        cells.clear();
    }

    /**
     * Row 0 titles the values, row 1 the items under each value; other rows have no titles.
     */
    public String getTitle(int row, int col) {
        List<JianChiItem> kinds = config.getItems();
        if (row == 0 && col > 0 && col <= getValues().size()) {
            return getValues().get(col - 1);
        }
        if (row == 1 && col > 0 && !kinds.isEmpty()) {
            return kinds.get((col - 1) % kinds.size()).getName();
        }
        return "";
    }

    public String getCellValue(ListRow row) {
        if (row.getColumn() == 0) {
            return items.get(row.getRow());
        }
        return cells.get(row.getRow() + ":" + row.getColumn());
    }

    public void setCellValue(ListRow row, String value) {
        cells.put(row.getRow() + ":" + row.getColumn(), value);
        for (JianChiListener listener : new ArrayList<>(listeners)) {
            listener.onValueChanged(items.get(row.getRow()), value, row);
        }
    }

    /**
     * The sum of a column's counts; a cell that is not a number counts 0.
     */
    public int getColumnSum(int col) {
        int sum = 0;
        for (int row = 0; row < items.size(); row++) {
            try {
                sum += Integer.parseInt(cells.get(row + ":" + col));
            } catch (NumberFormatException e) {
                // an empty cell
            }
        }
        return sum;
    }
}
