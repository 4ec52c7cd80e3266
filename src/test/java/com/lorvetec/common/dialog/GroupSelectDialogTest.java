/*
 * Robolectric test that opens the demo form and taps its cascading region cell, the child at index
 * 7. It then picks a lower-level tab before its parent level is filled and checks the dialog's
 * error text.
 */
package com.lorvetec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.activity.FormActivity;
import com.lorvetec.common.activity.FormActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The demo form's cascading region cell opens one tab per level; a deeper tab waits for the level above it. */
@RunWith(RobolectricTestRunner.class)
public class GroupSelectDialogTest {
    @After
    public void tearDown() {
        // Pairs with FormActivityTest.demoForm() used in the test and releases what it set up.
        FormActivityTest.releaseDemoForm();
    }

    @Test
    public void aDeeperLevelTabAsksForTheLevelAbove() throws Exception {
        FormActivity form = FormActivityTest.demoForm();
        FormActivityTest.cells(form).getChildAt(7).findViewById(R.id.ll_content_cell_view_layout).performClick();
        // Idling the main looper runs the work posted by the click, including showing the dialog,
        // before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's string form is the failure message, so a wrong dialog type reports what was
        // actually opened.
        assertTrue(String.valueOf(dialog), dialog instanceof GroupSelectDialog);
        View tabs = dialog.findViewById(R.id.tl_table_layout_base_grou_panel);
        // The tab "市" is tapped while the level "省" is still empty, so the error below must be
        // visible and read "请先选择省".
        cn.dradavo.mapzone.activity.Home.find(tabs, "市").performClick();
        TextView error = dialog.findViewById(R.id.tv_show_error_group_panel_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("请先选择省", error.getText().toString());
    }
}
