/*
 * Base of the table adapters: it owns the records, the dictionary lookup and the cell listener.
 * The table view reads counts, titles and texts from the subclass, and redraws through the
 * observer whenever a setter or a subclass calls notifyChanged.
 */
package com.lorvetec.common.table.adapter;

import android.content.Context;

import com.lorvetec.common.excel.view.ExcelCellListener;
import com.lorvetec.common.f.validation.DictLookup;
import com.lorvetec.common.form.cell.FormModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of a table: its column titles, row titles and cell texts, from its records.
 */
public abstract class ExcelAdapter {
    protected final Context context;
    protected DictLookup dictLookup;
    protected ExcelCellListener cellListener;
    protected List<FormModel> rows = new ArrayList<>();
    private Runnable observer;

    protected ExcelAdapter(Context context) {
        this.context = context;
    }

    public void setDictLookup(DictLookup dictLookup) {
        this.dictLookup = dictLookup;
    }

    public void setCellListener(ExcelCellListener cellListener) {
        this.cellListener = cellListener;
    }

    public ExcelCellListener getCellListener() {
        return cellListener;
    }

    public void setRows(List<FormModel> rows) {
        // The list passed in is copied, so later changes to the caller's list don't reach the
        // table. getRows returns this copy itself, and subclasses add and remove records in it.
        this.rows = new ArrayList<>(rows);
        notifyChanged();
    }

    public List<FormModel> getRows() {
        return rows;
    }

    /**
     * The table view redraws on a change.
     */
    public void setObserver(Runnable observer) {
        this.observer = observer;
    }

    protected void notifyChanged() {
        if (observer != null) {
            // The observer runs at once on the calling thread, before the setter returns.
            observer.run();
        }
    }

    public abstract int getColumnCount();

    public abstract int getRowCount();

    public abstract String getColumnTitle(int column);

    public abstract String getRowTitle(int row);

    public abstract String getCellText(int row, int column);

    /**
     * A tap on a cell.
     */
    public void onCellClick(int row, int column) {
    }
}
