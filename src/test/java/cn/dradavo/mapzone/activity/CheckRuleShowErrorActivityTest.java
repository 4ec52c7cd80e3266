/*
 * Builds the data check's error screen for a PT record that breaks a rule requiring a positive
 * area. It checks that the form's first row is the rule's inspected field, that the record's name
 * is filled in and that the rule's error text is the title. errorScreen is generic over the screen
 * class, so other tests can open their own screen the same way.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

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

/** The data check's error screen: the failing record opens with the rule's fields first. */
@RunWith(RobolectricTestRunner.class)
public class CheckRuleShowErrorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The error screen on a PT record of the name and area that fails the rule AREA<=0, which inspects AREA and tells "小班面积须大于0". */
    public static <T extends Activity> T errorScreen(String zdb, Class<T> screen, String name, String area) throws Exception {
        // The intent for a PT record with NAME and AREA set comes from the details screen tests.
        Intent intent = DetailsActivityTest.record(zdb, screen, "NAME", name, "AREA", area);
        // The rule is built from a FS_DATACHECK_ITEM record, then passed whole as the checkRule
        // extra.
        CheckErrorRecord row = new CheckErrorRecord("FS_DATACHECK_ITEM");
        row.setValue("S_NAME", "面积为正");
        row.setValue("S_TABLENAME", "PT");
        row.setValue("S_SQLCONDITION", "AREA<=0");
        row.setValue("S_INSPECTIONFIELDS", "AREA");
        row.setValue("S_ERRORDESC", "小班面积须大于0");
        intent.putExtra("checkRule", CheckRule.fromRecord(row));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void failingRecordShowsTheRuleAndItsFieldsFirst() throws Exception {
        // An area of 0 meets AREA<=0, so the record fails the rule.
        CheckRuleShowErrorActivity activity = errorScreen(folder.newFolder("p").getAbsolutePath() + "/data.zdb", CheckRuleShowErrorActivity.class, "东沟", "0");

        FormView form = ((ScrollFormView) activity.findViewById(R.id.auto_from_view)).getFormView();
        // Child 0 of the form's first row is its title view.
        TextView firstTitle = (TextView) ((LinearLayout) form.getChildAt(0)).getChildAt(0);
        assertEquals("面积", firstTitle.getText().toString());
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        assertEquals("小班面积须大于0",
                ((TextView) activity.findViewById(R.id.tv_title_error_check_rule)).getText().toString());
    }
}
