/*
 * Rebuilds every view from a TitledListView on each refresh. The adapter first fills a title bar,
 * then each ListRow gets one horizontal line with one equally weighted TextView per title-model
 * column. rowViews keeps those lines in getRows order, and refreshCell indexes it by the cell's
 * row number. setAdapter must come before refresh or any cell access. Values change only through
 * setCellValue, where the listener can refuse them first.
 */
package com.draderio.mapzone.mzlistview_new;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.mapzone.mzlistview_new.titled.TitledListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a TitledListView: its title bar, then one line of cells per row. A tapped cell goes to the
 * listener; values are read and set through the titled list.
 */
public class MzListView extends LinearLayout {
    /**
     * Holds the row lines only, without the title bar, in the order refresh added them.
     */
    private final List<LinearLayout> rowViews = new ArrayList<>();
    private TitledListView adapter;
    private MzListViewListener listener;

    public MzListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(TitledListView adapter) {
        this.adapter = adapter;
    }

    public void setListViewListen(MzListViewListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        removeAllViews();
        rowViews.clear();
        LinearLayout titleBar = new LinearLayout(getContext());
        titleBar.setOrientation(VERTICAL);
        addView(titleBar);
        adapter.createTitleBar(titleBar, null);
        int columns = adapter.getTitleModel().getColumnCount();
        for (ListRow row : adapter.getRows()) {
            LinearLayout rowView = new LinearLayout(getContext());
            rowView.setBackgroundColor(Color.LTGRAY);
            // This bottom padding and each cell's 1-pixel left margin let the grey background show
            // between cells as grid lines.
            rowView.setPadding(0, 0, 0, 1);
            for (int col = 0; col < columns; col++) {
                // A new ListRow is made for each cell and captured by its click listener, so a tap
                // reports that exact row and column.
                final ListRow cell = new ListRow(row.getRow(), col);
                TextView cellView = new TextView(getContext());
                LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(1, 0, 0, 0);
                cellView.setLayoutParams(params);
                cellView.setGravity(Gravity.CENTER);
                // Every cell takes the height the title model gives row -1 as its minimum.
                cellView.setMinHeight(adapter.getTitleModel().getRowHeight(-1));
                cellView.setBackgroundColor(adapter.getRowColor(row.getRow()));
                cellView.setText(getCellValue(cell));
                cellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCellClick(v, cell);
                        }
                    }
                });
                rowView.addView(cellView);
            }
            rowViews.add(rowView);
            addView(rowView);
        }
        adapter.updateAllTitles();
    }

    public String getCellValue(ListRow row) {
        return adapter.getCellValue(row);
    }

    /**
     * The listener may refuse the value before it is set.
     */
    public void setCellValue(ListRow row, String value) {
        // A true answer refuses the value: the adapter keeps the old value and afterValueChange is
        // not called.
        if (listener != null && listener.beforeValueChange(row, value)) {
            return;
        }
        adapter.setCellValue(row, value);
        if (listener != null) {
            listener.afterValueChange(row, value);
        }
    }

    public void refreshCell(ListRow row) {
        // The row number is used as an index into rowViews, so it must equal the row's position in
        // getRows; only the text is set again.
        TextView cellView = (TextView) rowViews.get(row.getRow()).getChildAt(row.getColumn());
        cellView.setText(getCellValue(row));
    }
}
