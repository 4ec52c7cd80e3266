/*
 * Lays out a header with previous and next arrows around a year-month title, and under it a
 * seven-column grid that showMonth redraws for the month held in the month calendar. Each day view
 * calls select, which updates startDate and endDate according to the type. select then redraws so
 * the picked days are highlighted and tells the listener once a pick is complete. The month
 * calendar is pinned to day 1, and that day's weekday sets how many blank cells start the grid.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.model.CalendarDay;

import java.util.Calendar;
import java.util.Date;

/**
 * A month of days to pick from, with the months before and after a tap away. Type 0 picks one
 * day; type 1 picks a range, its start on the first tap and its end on the second.
 */
public class CalendarList extends LinearLayout {

    public interface OnDateSelectedListener {
        /**
         * @param end null when one day is picked
         */
        void onDateSelected(Date start, Date end);
    }

    /**
     * Background of picked days, whose text turns white in showMonth.
     */
    private static final int SELECTED = 0xFF1E88E5;
    /**
     * 1 means range mode. Any other value, 0 included, takes the single-day branch in select.
     */
    private int type;
    private CalendarDay startDate;
    private CalendarDay endDate;
    private OnDateSelectedListener listener;
    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final GridLayout grid;

    public CalendarList(Context context) {
        this(context, null);
    }

    public CalendarList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Pinned to day 1 before the first showMonth, since the weekday read there must be that of
        // the month's first day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        TextView prev = button(context, "<");
        TextView next = button(context, ">");
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(prev);
        // Width 0 with weight 1 lets the title fill the space between the two arrows.
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries across years: going back from January gives December of the
                // year before.
                month.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                showMonth();
            }
        });
        addView(header);
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(grid);
        showMonth();
    }

    private static TextView button(Context context, String text) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setPadding(24, 12, 24, 12);
        return b;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnDateSelected(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public CalendarDay getStartDate() {
        return startDate;
    }

    public CalendarDay getEndDate() {
        return endDate;
    }

    /**
     * Picks a day as a tap on it does.
     */
    public void select(CalendarDay day) {
        // In range mode, a tap with a start but no end closes the range. A tap earlier than the
        // start swaps them so the start stays earliest: start on the 10th, tap the 5th, and the
        // range becomes 5th to 10th. Any other tap starts afresh with no end.
        if (type == 1 && startDate != null && endDate == null) {
            if (day.isBefore(startDate)) {
                endDate = startDate;
                startDate = day;
            } else {
                endDate = day;
            }
        } else {
            startDate = day;
            endDate = null;
        }
        // Redrawn before the listener is told, so the highlight already shows the new pick.
        showMonth();
        // Single-day mode reports every tap with a null end, while range mode reports only on the
        // tap that sets the end.
        boolean done = type != 1 || endDate != null;
        if (done && listener != null) {
            listener.onDateSelected(startDate.getDate(), endDate == null ? null : endDate.getDate());
        }
    }

    private boolean isSelected(CalendarDay day) {
        if (startDate == null) {
            return false;
        }
        if (endDate == null) {
            return day.equals(startDate);
        }
        // Both ends are included: a range from the 5th to the 10th highlights six days.
        return !day.isBefore(startDate) && !endDate.isBefore(day);
    }

    private void showMonth() {
        final int y = month.get(Calendar.YEAR);
        final int m = month.get(Calendar.MONTH);
        title.setText(y + "年" + (m + 1) + "月");
        grid.removeAllViews();
        // DAY_OF_WEEK minus SUNDAY is 0 for Sunday through 6 for Saturday. That many blank cells
        // put day 1 under its weekday, with weeks starting on Sunday. For example, a month
        // starting on Wednesday gets 3 blanks.
        int offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < offset; i++) {
            grid.addView(new TextView(getContext()));
        }
        // getActualMaximum gives the month's real length, 28 to 31, leap years included.
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            // m stays zero-based as Calendar gives it, and only the title adds 1. The variable is
            // final so the click handler can capture it.
            final CalendarDay day = new CalendarDay(y, m, d);
            TextView cell = button(getContext(), String.valueOf(d));
            cell.setGravity(Gravity.CENTER);
            boolean selected = isSelected(day);
            cell.setBackgroundColor(selected ? SELECTED : Color.TRANSPARENT);
            cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // select redraws the whole grid, replacing this view with a new one.
                    select(day);
                }
            });
            grid.addView(cell);
        }
    }
}
