package com.draderio.mapzone.checkrule.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dradavo.mapzone.activity.DetailsActivityTest;

@RunWith(RobolectricTestRunner.class)
public class DefaultShowCheckErrorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failingRecordOpensWithItsInspectedFieldsFirst() throws Exception {
        Intent intent = DetailsActivityTest.record(folder.newFolder("p").getAbsolutePath() + "/data.zdb", DefaultShowCheckErrorActivity.class, "NAME", "西坡", "AREA", "-2");
        CheckErrorRecord row = new CheckErrorRecord("FS_DATACHECK_ITEM");
        row.setValue("S_NAME", "面积");
        row.setValue("S_TABLENAME", "PT");
        row.setValue("S_SQLCONDITION", "AREA<=0");
        row.setValue("S_INSPECTIONFIELDS", "AREA");
        CheckRule rule = CheckRule.fromRecord(row);

        intent.putExtra("checkRule", rule);
        DefaultShowCheckErrorActivity activity = Robolectric.buildActivity(DefaultShowCheckErrorActivity.class, intent)
                .setup().get();

        FormView form = ((ScrollFormView) activity.findViewById(R.id.auto_from_view)).getFormView();
        TextView firstTitle = (TextView) ((LinearLayout) form.getChildAt(0)).getChildAt(0);
        assertEquals("面积", firstTitle.getText().toString());
        assertEquals(0xFFE53935, firstTitle.getCurrentTextColor());
        assertEquals("-2", form.getInput("AREA").getText().toString().replace(".0", ""));
        assertEquals("西坡", form.getInput("NAME").getText().toString());
    }
}
