/*
 * Robolectric test of the tally screen. It loads the Excel config registry and reaches
 * ExcelActivity through the intent fired by the demo home's button. It waits for the tally setting
 * dialog, fills it in and confirms it. It then taps table cells in add and remove modes and checks
 * the per-cell counts and the row total.
 */
package com.lorvetec.common.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.activity.NewFormMainActivity;
import com.lorvetec.common.excel.view.ExcelView;
import com.lorvetec.common.table.adapter.ExcelFilterAdapter;
import com.lorvetec.common.table.config.ExcelConfigRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcelActivityTest {

    /**
     * Adds the view itself and then every descendant, depth first, so a dialog's whole tree can be
     * searched by type.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void tallyIsSetThenTreesAreAddedAndRemovedPerClassAndSummed() throws Exception {
        Screens.freshSettings();
        assertTrue(ExcelConfigRegistry.getInstance().init(RuntimeEnvironment.getApplication(), null));
        // the demo home's Excel button
        NewFormMainActivity home = Robolectric.buildActivity(NewFormMainActivity.class).setup().get();
        home.findViewById(R.id.btn_excel_main_activity).performClick();
        // The intent started by the button is reused to build ExcelActivity, so the activity gets
        // the same extras the home gives it.
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        ExcelActivity activity = Robolectric.buildActivity(ExcelActivity.class, intent).setup().get();
        // The dialog appears asynchronously. The loop waits up to 100 rounds of 20 ms, about two
        // seconds, idling the main looper each round, and stops as soon as a dialog exists.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // No rows and no stored setting: the tally setting opens first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<EditText> numbers = new ArrayList<>();
        // EditTexts are gathered in tree order, and each checkbox whose label starts with 102 or
        // 104 is ticked.
        for (View v : views) {
            if (v instanceof EditText) {
                numbers.add((EditText) v);
            } else if (v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith("102")) {
                ((CheckBox) v).setChecked(true);
            } else if (v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith("104")) {
                ((CheckBox) v).setChecked(true);
            }
        }
        // The three fields receive 6, 10 and 2 in the tree order gathered above.
        numbers.get(0).setText("6");
        numbers.get(1).setText("10");
        numbers.get(2).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ExcelView table = activity.findViewById(R.id.excel_view);
        ExcelFilterAdapter tally = (ExcelFilterAdapter) table.getAdapter();
        // After confirming, the table has three rows and column 2 is titled 合计.
        assertEquals(3, tally.getRowCount());
        assertEquals("合计", tally.getColumnTitle(2));
        // In the default add mode, two taps on cell (1,0) and one on (1,1) give 2 in (1,0) and a
        // total of 3 in (1,2).
        table.getCell(1, 0).performClick();
        table.getCell(1, 0).performClick();
        table.getCell(1, 1).performClick();
        assertEquals("2", table.getCell(1, 0).getText().toString());
        assertEquals("3", table.getCell(1, 2).getText().toString());
        // In remove mode, one tap on (1,0) takes it from 2 to 1 and the total from 3 to 2, while
        // row 0's total cell stays empty.
        tally.selectFilter(ExcelFilterAdapter.MODE_REMOVE);
        table.getCell(1, 0).performClick();
        assertEquals("1", table.getCell(1, 0).getText().toString());
        assertEquals("2", table.getCell(1, 2).getText().toString());
        assertEquals("", table.getCell(0, 2).getText().toString());
    }
}
