/*
 * Shows a form cell whose value is one date or a start and end date, and opens a date picker when
 * the content area is tapped. Values arrive as strings parsed with a stored-value format, or as
 * Date objects, and are shown through a separate display format. Both formats can be replaced by
 * patterns on the model. If a string cannot be parsed, the raw text is shown instead. A tap on a
 * state-three cell first goes through the force-edit dialog, whose confirmation also opens the
 * picker. The chosen dates are reported to the CellViewListener as formatted strings under the
 * cell's first and second data keys.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.DateSelectDialog;
import com.lorvetec.common.form.cell.FormCell;
import com.calvira.dradavo.task2.SafeClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cell holding a date or a date interval.
 */

public class DateCell extends BaseFormCell {

    /**
     * Attached to the content container in initCell, so taps anywhere in that area open the
     * picker.
     */
    private SafeClickListener pickerClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            if (cell.isStateThree()) { // locked field: ask before editing

                showForceEditDialog(getContext());
                return;
            }

            showDatePicker(v.getContext());
        }
    };
    /**
     * Returned by getType() in place of the model type. It is assigned only after the base
     * constructor has finished.
     */
    private int dateType;

    private Date startDate;

    private Date endDate;

    /* value as last set from a string */
    private String rawValue;

    private SimpleDateFormat dateFormat;// format used for display
    private SimpleDateFormat parseFormat;// format used for stored values

    public DateCell(Context context, int style) {
        super(context, style);

        dateType = FormCell.TYPE_DATE;
        initCell();
    }

    private void initCell() {
        setValueIcon(R.drawable.ic_calendar_blue);

        // The content container must exist in the inflated layout, since this lookup is not
        // null-checked.
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(pickerClickListener);
        // Truncates from the start, so a long range keeps its end date visible.
        valueView.setEllipsize(TextUtils.TruncateAt.START);
        dateFormat = new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5");
        parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Shows the dates, else the raw value, else nothing.
     */
    private void refreshText() {
        // Display priority: formatted start with "~" and the formatted end when one exists, else
        // the raw string, else empty text.
        if (startDate != null) {
            String s = dateFormat.format(startDate);
            if (endDate != null)
                s += ("~" + dateFormat.format(endDate));

            setText(s);
        } else if (!TextUtils.isEmpty(rawValue)) {
            setText(rawValue);
        }else {
            setText("");
        }
    }

    @Override
    public int getType() {
        return dateType;
    }

    @Override
    protected void onConfirm() {
        showDatePicker(getContext());
    }

    @Override
    public void setCell(FormCell cell) {
        // The base setCell has already refreshed the state. The formats are only replaced here, so
        // an already shown value keeps its old formatting until the next refresh.
        super.setCell(cell);

        String showFormat = cell.getShowFormat();
        if (!TextUtils.isEmpty(showFormat)) {
            // Each format falls back to its built-in default when the model leaves the pattern
            // empty, so a format from an earlier cell is not carried over.
            dateFormat = new SimpleDateFormat(showFormat);
        } else {
            dateFormat = new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5");
        }

        String saveFormat = cell.getSaveFormat();
        if (!TextUtils.isEmpty(saveFormat)) {
            parseFormat = new SimpleDateFormat(saveFormat);
        } else {
            parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    }

    public void setDateFormat(String format) {
        // Unlike setCell, this redraws the current value straight away.
        dateFormat = new SimpleDateFormat(format);
        refreshText();
    }

    public void setDateType(int type) {
        dateType = type;
    }

    @Override
    public void setValue(String value) {
        // A plain string is treated as a start date with no end date.
        setValueFromStrings(value, null);
    }

    /**
     * Parses start and end with the stored-value format.
     *
     * @param start start date text
     * @param end   end date text
     */
    public void setValueFromStrings(String start, String end) {

        Date s = null;
        Date e = null;
        // A failed parse is logged and leaves that date null. A bad start therefore gives a null
        // start date, and the raw text is then shown.
        try {
            if (!TextUtils.isEmpty(start)) {
                s = parseFormat.parse(start);
            }

            if (!TextUtils.isEmpty(end)) {
                e = parseFormat.parse(end);
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        setDates(s, e);
        // Assigned after setDates because setDates clears rawValue. The order lets unparsable text
        // still reach refreshText.
        rawValue = start;
        refreshText();
    }

    public void setValue(Date date) {
        setDates(date, null);
    }

    /**
     * @param start start date
     * @param end   end date, null for a single date
     */
    public void setDates(Date start, Date end) {
        startDate = start;
        endDate = end;
        // Clearing the raw string makes the display come from the dates alone.
        rawValue = null;
        refreshText();
    }

    private void showDatePicker(Context context) {

        // A listener that returns true from onCellClick takes over the tap, and no picker is
        // opened.
        if (cellViewListener != null && cellViewListener.onCellClick(this)) {
            // the listener handled the click

        } else {

            // Picker mode 1 is used only when the type is TYPE_DATE_RANGE; every other type gets
            // mode 0.
            final int mode = getType() == FormCell.TYPE_DATE_RANGE ? 1 : 0;
            DateSelectDialog dateSelectDialog = new DateSelectDialog(context, getDataKey(), mode);
            dateSelectDialog.setListener(new DateSelectDialog.DateSelectListener() {
                @Override
                public boolean onDateSelected(String key, Date startDate, Date endDate) {

                    if (cellViewListener != null) {
                        String startValue = "";
                        String endValue = "";
                        // Missing dates are reported as "" and present ones in the stored-value
                        // format, matching what setValueFromStrings parses.
                        if (startDate != null)
                            startValue = parseFormat.format(startDate);

                        if (endDate != null)
                            endValue = parseFormat.format(endDate);

                        // Returns true as soon as a listener call returns true. The end value is
                        // offered under the second data key only when an end date exists.
                        if (cellViewListener.onValueChange(key, startValue))
                            return true;

                        if(endDate != null) {
                            if (cellViewListener.onValueChange(cell.getDataKey2(), endValue))
                                return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onDateConfirmed(String key, Date startDate, Date endDate) {

                    // The chosen dates replace the current value and clear the raw text before the
                    // listener hears about the change.
                    DateCell.this.startDate = startDate;
                    DateCell.this.endDate = endDate;
                    rawValue = null;
                    refreshText();

                    if (cellViewListener != null) {
                        String startValue = "";
                        String endValue = "";
                        if (startDate != null)
                            startValue = parseFormat.format(startDate);

                        if (endDate != null)
                            endValue = parseFormat.format(endDate);

                        // Both updates are only notifications, and this callback always returns
                        // false whatever the listener does.
                        cellViewListener.onFieldUpdated(key, startValue);
                        if(endDate != null) {
                            cellViewListener.onFieldUpdated(cell.getDataKey2(), endValue);
                        }
                    }
                    return false;
                }
            });


            dateSelectDialog.show();
            // Registered after show(), but it still runs whenever the dialog is later dismissed.
            dateSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (cellViewListener != null)
                        cellViewListener.onPanelDismissed();
                }
            });
        }
    }

    @Override
    protected int getHintRes(FormCell cell) {
        // Used by the base updateHint only when the model has no hint of its own and its state is
        // neither 2 nor 3.
        return R.string.cell_hint_date;
    }

}
