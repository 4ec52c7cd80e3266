package com.draderio.mapzone.mzlistview_new.titled;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.core.data.table.FieldInfo;
import com.draderio.mapzone.mzlistview_new.ListRow;
import com.draderio.mapzone.mzlistview_new.ListSummaryView;
import com.draderio.mapzone.mzlistview_new.jianchi2.JianChiAdapter;
import com.draderio.mapzone.mzlistview_new.jianchi2.JianChiTitleModel;
import com.calvira.dradavo.task2.SafeClickListener;

import cn.dradavo.mapzone.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What an MzListView shows: the title bar that a subclass builds from rows of title cells, the
 * rows of its title model, and the cell values of its adapter.
 */
public abstract class TitledListView {
    protected final Context context;
    protected final JianChiTitleModel titleModel;
    protected ListSummaryView summaryView;
    protected int titleBackgroundColor = 0xff2e6da4;
    protected int titleTextColor = Color.WHITE;
    protected int dividerWidth;
    private JianChiAdapter listAdapter;
    private int[] rowColors;

    protected TitledListView(Context context, JianChiTitleModel titleModel, BaseListAdapter adapter) {
        this.context = context;
        this.titleModel = titleModel;
        dividerWidth = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        setListAdapter(adapter);
    }

    public abstract void createTitleBar(LinearLayout layout, SafeClickListener listener);

    public abstract LinearLayout.LayoutParams createCellLayoutParams(int row, int col);

    public JianChiTitleModel getTitleModel() {
        return titleModel;
    }

    public BaseListAdapter getListAdapter() {
        return listAdapter;
    }

    public void setListAdapter(BaseListAdapter adapter) {
        listAdapter = (JianChiAdapter) adapter;
    }

    public void setSummaryView(ListSummaryView view) {
        summaryView = view;
    }

    public void setRowColors(int[] colors) {
        rowColors = colors;
    }

    public int getRowColor(int row) {
        return rowColors == null || rowColors.length == 0 ? Color.WHITE : rowColors[row % rowColors.length];
    }

    /**
     * The title row first (row -1), then one row per record of the title model.
     */
    public List<ListRow> getRows() {
        List<ListRow> rows = new ArrayList<>();
        for (int row = -1; row < titleModel.getRowCount(); row++) {
            rows.add(new ListRow(row, 0));
        }
        return rows;
    }

    public void clearData() {
        listAdapter.clear();
    }

    public String getCellValue(ListRow row) {
        return listAdapter.getCellValue(row);
    }

    public void setCellValue(ListRow row, String value) {
        listAdapter.setCellValue(row, value);
    }

    /**
     * Titles are set as their cells are made; a subclass sets again the ones that change.
     */
    public void updateAllTitles() {
    }

    /**
     * Lays out count cells of one title row, at the row's height in the title model.
     */
    protected void fillTitleRow(LinearLayout layout, int row, int count, SafeClickListener listener) {
        layout.removeAllViews();
        layout.setBackgroundColor(titleBackgroundColor);
        layout.setPadding(0, 0, dividerWidth, 0);
        layout.setMinimumHeight(titleModel.getRowHeight(row));
        for (int col = 0; col < count; col++) {
            layout.addView(createTitleCell(row, col, titleTextColor, listener));
        }
    }

    /**
     * The field of the title model heads the first column; the adapter gives the other titles.
     */
    protected TextView createTitleCell(int row, int col, int textColor, SafeClickListener listener) {
        TextView cell = new TextView(context);
        cell.setLayoutParams(createCellLayoutParams(row, col));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(textColor);
        FieldInfo field = titleModel.getField();
        if (row == 0 && col == 0) {
            cell.setText(field == null ? "" : field.alias);
        } else {
            cell.setText(listAdapter.getTitle(row, col));
        }
        cell.setOnClickListener(listener);
        return cell;
    }
}
