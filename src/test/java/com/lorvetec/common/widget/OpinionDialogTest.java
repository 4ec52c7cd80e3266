package com.lorvetec.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FormCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The opinion panel opens with the given text and confirm hands the edited text back. */
@RunWith(RobolectricTestRunner.class)
public class OpinionDialogTest {
    @Test
    public void confirmHandsBackTheEditedText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpinionDialog dialog = new OpinionDialog(activity, -1, "旧", "处置说明");
        final List<String> results = new ArrayList<>();
        dialog.setScheme(new FormCell(0, 1, "", "", 0, ""), new OpinionDialog.OpinionListener() {
            @Override
            public void onSelected(String resultText, String resultValue) {
                results.add(resultText);
            }
        });
        dialog.show(new View(activity), Gravity.BOTTOM, 0, 0, "已处置");
        assertTrue(dialog.isShowing());
        EditText text = dialog.findViewById(R.id.et_opinion_text);
        assertEquals("已处置", text.getText().toString());
        text.setText("已处置，已上报");
        dialog.findViewById(R.id.tv_confirm_button_base_panel).performClick();
        assertEquals(1, results.size());
        assertEquals("已处置，已上报", results.get(0));
        assertFalse(dialog.isShowing());
    }
}
