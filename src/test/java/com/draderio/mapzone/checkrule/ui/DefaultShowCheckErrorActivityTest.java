/*
 * Opens the check-error screen for one failing PT record and checks how its form is laid out. The
 * shared helper builds the project and the screen. The record's NAME and AREA come from the last
 * two helper arguments. The test expects the inspected field AREA to come first, with its title
 * drawn in a distinct color.
 */
package com.draderio.mapzone.checkrule.ui;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dradavo.mapzone.activity.CheckRuleShowErrorActivityTest;

@RunWith(RobolectricTestRunner.class)
public class DefaultShowCheckErrorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failingRecordOpensWithItsInspectedFieldsFirst() throws Exception {
        // The last two arguments are the record values the assertions read back below: NAME "西坡"
        // and AREA "-2".
        DefaultShowCheckErrorActivity activity = CheckRuleShowErrorActivityTest.errorScreen(folder.newFolder("p").getAbsolutePath() + "/data.zdb", DefaultShowCheckErrorActivity.class, "西坡", "-2");

        FormView form = ((ScrollFormView) activity.findViewById(R.id.auto_from_view)).getFormView();
        TextView firstTitle = (TextView) ((LinearLayout) form.getChildAt(0)).getChildAt(0);
        assertEquals("面积", firstTitle.getText().toString());
        // An opaque ARGB color set on the first title, which marks the field the rule inspects.
        assertEquals(0xFFE53935, firstTitle.getCurrentTextColor());
        // AREA is numeric and may be shown as "-2.0", so the ".0" is stripped before comparing.
        assertEquals("-2", form.getInput("AREA").getText().toString().replace(".0", ""));
        assertEquals("西坡", form.getInput("NAME").getText().toString());
    }
}
