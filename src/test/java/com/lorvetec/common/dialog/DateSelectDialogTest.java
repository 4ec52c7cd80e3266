/*
 * Robolectric tests of DateSelectDialog. A helper opens the dialog on a fresh Activity with a
 * listener that records each confirmed start and end pair. The tests then drive the calendar list
 * or the confirm button and check what was recorded and whether the dialog stayed open.
 */
package com.lorvetec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorvetec.common.R;
import com.lorvetec.common.model.CalendarDay;
import com.lorvetec.common.view.CalendarList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateSelectDialogTest {

    /** The dialog of the key and mode shown on a screen, the days it confirms kept in confirmed. */
    private static DateSelectDialog shown(String key, int mode, List<Date[]> confirmed) {
        // setup() takes the Activity through create, start and resume, so the dialog has a live
        // window to show on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DateSelectDialog dialog = new DateSelectDialog(activity, key, mode);
        dialog.setListener(new DateSelectDialog.DateSelectListener() {
            @Override
            public boolean onDateSelected(String key, Date start, Date end) {
                return false;
            }

            @Override
            public boolean onDateConfirmed(String key, Date start, Date end) {
                // Each confirmation appends one two-element array, with the start at index 0 and
                // the end at index 1, so a test can count confirmations and check their order.
                confirmed.add(new Date[]{start, end});
                return false;
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void rangeIsConfirmedOnItsSecondDayInOrder() {
        final List<Date[]> confirmed = new ArrayList<>();
        // With mode 1, the assertions expect the first tap to confirm nothing and the second tap
        // to confirm a range.
        DateSelectDialog dialog = shown("survey_date", 1, confirmed);
        CalendarList list = dialog.findViewById(R.id.rv_calendar_list_date_select_panel);
        list.select(new CalendarDay(2024, 4, 20));
        assertTrue(confirmed.isEmpty());
        // The second tap (the 3rd) is earlier than the first (the 20th). The assertions below
        // expect the range back as start 3, end 20, not in tap order, and expect confirming to
        // close the dialog.
        list.select(new CalendarDay(2024, 4, 3));
        assertEquals(1, confirmed.size());
        assertEquals(new CalendarDay(2024, 4, 3).getDate(), confirmed.get(0)[0]);
        assertEquals(new CalendarDay(2024, 4, 20).getDate(), confirmed.get(0)[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmWithoutDayKeepsDialogOpen() {
        DateSelectDialog dialog = shown("d", 0, new ArrayList<>());
        // Pressing confirm before any day is picked must neither close the dialog nor set a start
        // date.
        dialog.findViewById(R.id.tv_confirm_button_base_panel).performClick();
        assertTrue(dialog.isShowing());
        CalendarList list = dialog.findViewById(R.id.rv_calendar_list_date_select_panel);
        assertNull(list.getStartDate());
    }
}
