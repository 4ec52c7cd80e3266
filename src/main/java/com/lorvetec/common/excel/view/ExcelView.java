/*
 * Renders an ExcelAdapter into a GridLayout with one extra column for row titles. setAdapter
 * registers an observer, so each adapter change clears and rebuilds every child view. The first
 * child is an empty corner, then the column titles, then each row's title followed by its cells. A
 * cell tap goes first to the adapter's cell listener and falls through to the adapter's
 * onCellClick unless that listener returns true.
 */
package com.lorvetec.common.excel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lorvetec.common.table.adapter.ExcelAdapter;

/**
 * Draws a table adapter as a grid: a title row, then each row with its title first.
 */
public class ExcelView extends GridLayout {
    private ExcelAdapter adapter;

    public ExcelView(Context context) {
        this(context, null);
    }

    public ExcelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ExcelAdapter adapter) {
        this.adapter = adapter;
        // setAdapter calls into the adapter at once, so it needs a non-null adapter.
        adapter.setObserver(new Runnable() {
            @Override
            public void run() {
                draw();
            }
        });
        draw();
    }

    public ExcelAdapter getAdapter() {
        return adapter;
    }

    /**
     * The text view of a cell, row and column counted from the first row and column of data.
     */
    public TextView getCell(int row, int column) {
        // Children are added row by row, and each grid row is one title plus the data columns.
        // With 3 columns, data cell (0,0) is child (0+1)*4+0+1 = 5, after the corner, 3 titles and
        // the first row title.
        return (TextView) getChildAt((row + 1) * (adapter.getColumnCount() + 1) + column + 1);
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text == null ? "" : text);
        view.setGravity(Gravity.CENTER);
        // Min width and padding are raw pixels, not dp.
        view.setMinWidth(96);
        view.setPadding(8, 8, 8, 8);
        return view;
    }

    private void draw() {
        removeAllViews();
        setColumnCount(adapter.getColumnCount() + 1);
        addView(cell(""));
        for (int c = 0; c < adapter.getColumnCount(); c++) {
            addView(cell(adapter.getColumnTitle(c)));
        }
        for (int r = 0; r < adapter.getRowCount(); r++) {
            addView(cell(adapter.getRowTitle(r)));
            for (int c = 0; c < adapter.getColumnCount(); c++) {
                // Copied to final locals so each click listener keeps its own cell's indices.
                final int row = r;
                final int column = c;
                TextView view = cell(adapter.getCellText(r, c));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExcelCellListener listener = adapter.getCellListener();
                        // A listener that returns true takes the tap; otherwise the adapter
                        // handles it.
                        if (listener != null && listener.onCellTouch(v, row, column, row)) {
                            return;
                        }
                        adapter.onCellClick(row, column);
                    }
                });
                addView(view);
            }
        }
    }
}
