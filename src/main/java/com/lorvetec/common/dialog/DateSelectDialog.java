/*
 * Bottom panel that lets the user pick a date or a range from a CalendarList, with the title
 * hidden. Each selection in the calendar goes first to the listener's onDateSelected, and true
 * there means the event is handled. Otherwise onDateConfirmed is called, and the dialog dismisses
 * when that also returns false. The confirm button needs a start date, allows a missing end date,
 * and follows the same dismiss rule.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.model.CalendarDay;
import com.lorvetec.common.view.CalendarList;

import java.util.Date;

public class DateSelectDialog extends BasePanelDialog {
    private final String itemKey;
    private DateSelectListener dateListener;
    private final CalendarList calendarList;

    /**
     * When false, selections made in the calendar are ignored, but the confirm button still
     * delivers the dates.
     */
    private boolean callbackEnabled = true;

    public DateSelectDialog(Context context, String key, int selectType) {
        super(context);
        itemKey = key;
        setContentView(R.layout.panel_date_select_panel_layout);
        setTitleVisibility(View.GONE);
        calendarList = findViewById(R.id.rv_calendar_list_date_select_panel);
        calendarList.setType(selectType);
        calendarList.setOnDateSelected(new CalendarList.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date start, Date end) {
                if (!callbackEnabled) {
                    return;
                }
                // Without a listener a selection does nothing and the dialog stays open.
                if (dateListener != null) {
                    if (dateListener.onDateSelected(key, start, end)) {
                        // 事件已处理
                        return;
                    } else {
                        // 事件未处理
                        boolean b = dateListener.onDateConfirmed(key, start, end);
                        if (!b) {
                            // 事件未处理，默认关闭窗口
                            dismiss();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConfirmClick() {
        // 确认按钮：带回被选中的值
        if (dateListener != null) {
            CalendarDay startDate = calendarList.getStartDate();
            CalendarDay endDate = calendarList.getEndDate();
            // The toast only appears when a listener is set; without one the confirm button does
            // nothing.
            if (startDate == null) {
                Toast.makeText(getContext(), "请选择一个日期", Toast.LENGTH_SHORT).show();
                return;
            }
            Date start = startDate.getDate();
            Date end = null;
            // A single-date pick leaves the end date null.
            if (endDate != null) {
                end = endDate.getDate();
            }
            // A true result keeps the dialog open; false closes it.
            boolean b = dateListener.onDateConfirmed(itemKey, start, end);
            if (!b) {
                dismiss();
            }
        }
    }

    public void setCallbackEnabled(boolean enable) {
        callbackEnabled = enable;
    }

    public interface DateSelectListener {

        /**
         * 日期被选中
         */
        boolean onDateSelected(String key, Date start, Date end);

        /**
         * 确认所选日期
         */
        boolean onDateConfirmed(String key, Date start, Date end);
    }

    public void setListener(DateSelectListener listener) {
        this.dateListener = listener;
    }

}
