/*
 * Runs a project data check end to end and follows its results through the UI. Two rules on the PT
 * table are stored in the rule table before the check runs. The check is started from a bare
 * activity, and the intent it launches is replayed into a real result screen. The test then opens
 * the failing rule's error list and finally moves that rule between the result lists. The two
 * screens share only the data in the database that ConfigManager holds open.
 */
package com.draderio.mapzone.checkrule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.draderio.R;
import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckRuleTest;
import com.draderio.core.data.table.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class CheckDataResultActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void projectCheckListsTheFailingRuleAndItsRecords() throws Exception {
        Screens.freshSettings();
        // Creates the project database at a fresh path under the rule's temporary folder. The
        // assertions below expect it to hold two PT records with AREA<=0 and none with a null
        // NAME.
        CheckRuleTest.slopes(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // The rule table is created by hand with the columns the inserts below fill, in the same
        // order, so positional VALUES lists line up.
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("CREATE TABLE " + CheckManager.RULE_TABLE
                + " (S_NAME TEXT, S_TABLENAME TEXT, S_SQLCONDITION TEXT, S_CHECKCONTENT TEXT,"
                + " S_INSPECTIONFIELDS TEXT, I_ORDER INTEGER)"));
        // Every rule targets table PT and inspects NAME and AREA; only the name, condition,
        // message and order vary through the four bound parameters.
        String insert = "INSERT INTO " + CheckManager.RULE_TABLE + " VALUES (?, 'PT', ?, ?, 'NAME,AREA', ?)";
        assertTrue(ConfigManager.getInstance().getDatabase().execSql(insert, "面积", "AREA<=0", "面积须大于0", 1));
        assertTrue(ConfigManager.getInstance().getDatabase().execSql(insert, "名称", "NAME IS NULL", "名称必填", 2));

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The check writes its results and starts the result screen from this activity;
        // Screens.nextStarted then picks up that started intent.
        CheckManager.getInstance().runCheck(from, "PT", "", "PT", null, 0);
        CheckDataResultActivity result = Robolectric.buildActivity(CheckDataResultActivity.class,
                Screens.nextStarted(from)).setup().get();
        // Drains main-looper work the result screen posts after setup, before its lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView notPassed = (ListView) result.findViewById(R.id.elv_check_data_resut_activity);
        // Only the AREA rule matches records, so the not-passed list has one row, while the NAME
        // rule ends up in the passed results.
        assertEquals(1, notPassed.getAdapter().getCount());
        assertEquals("名称", result.getPassedResults().get(0).getName());
        TextView ruleName = (TextView) notPassed.getAdapter().getView(0, null, notPassed)
                .findViewById(R.id.tv_name_item_check_rule_list);
        assertEquals("面积", ruleName.getText().toString());

        // Clicking the row starts the error-list screen for that rule; its intent is captured and
        // replayed on the next line.
        notPassed.getAdapter().getView(0, null, notPassed).performClick();
        Intent errors = Screens.nextStarted(result);
        CheckRuleErrorListActivity list = Robolectric.buildActivity(CheckRuleErrorListActivity.class, errors)
                .setup().get();
        ListView records = (ListView) list.findViewById(R.id.lv_check_rule_error_list_activity);
        // The error list fills asynchronously, so this polls for at most 100 rounds of 20 ms
        // (about 2 seconds), idling the main looper each time, and stops as soon as rows appear.
        for (int i = 0; i < 100 && records.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two rows, one per record that matched AREA<=0.
        assertEquals(2, records.getAdapter().getCount());
        LinearLayout row = (LinearLayout) records.getAdapter().getView(1, null, records)
                .findViewById(R.id.ll_fields_check_error_item);
        assertEquals("东岭", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("面积须大于0", ((TextView) list.findViewById(R.id.tv_check_rule_name_error_list_activity))
                .getText().toString());

        // ignored for all records the rule moves to the ignored list; restored it fails again
        result.moveResult(1, 0, "");
        // With first argument 1 the rule leaves the unfixed list for the ignored one; with 2 on
        // the line below it returns to unfixed with its error count of 2 intact.
        assertEquals(0, result.getUnfixedResults().size());
        assertEquals("面积", result.getIgnoredResults().get(0).getName());
        result.moveResult(2, 0, "");
        assertEquals(0, result.getIgnoredResults().size());
        assertEquals(2, result.getUnfixedResults().get(0).getErrorCount());
    }
}
