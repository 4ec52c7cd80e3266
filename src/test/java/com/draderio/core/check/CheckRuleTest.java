/*
 * Runs CheckRule conditions over a small project table and counts the failing records, with and
 * without an extra filter. It then sets ignore and restore remarks and turns the rule's enabled
 * flag off.
 */
package com.draderio.core.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class CheckRuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project whose PT holds 东坡 of area 0, 西坡 of 5 and 东岭 of -1: two fail a rule AREA<=0. */
    public static void slopes(String zdb) throws Exception {
        // The project is opened first, so the records below are saved into its PT table.
        WorkspaceImplTest.openProject(zdb);
        for (String[] row : new String[][]{{"东坡", "0"}, {"西坡", "5"}, {"东岭", "-1"}}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", row[0]);
            record.setValue("AREA", row[1]);
            assertTrue(record.save());
        }
    }

    @Test
    public void ruleFindsItsFailingRecordsWithinTheFilterAndCanBeIgnoredAndRestored() throws Exception {
        slopes(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        CheckRule area = new CheckRule("面积", "PT", "AREA<=0");
        CheckRule name = new CheckRule("名称", "PT", "NAME IS NULL");
        // Of the areas 0, 5 and -1, two meet AREA<=0. No NAME is null, so the name rule finds
        // none.
        assertEquals(2, area.runCheck(ConfigManager.getInstance().getTableInfo("PT"), "PT", "").size());
        assertEquals(0, name.runCheck(ConfigManager.getInstance().getTableInfo("PT"), "PT", "").size());
        assertEquals(2, area.getErrorCount());
        // The filter keeps names starting with 东 that have a negative area. 东坡 has 0, so only 东岭
        // at -1 is left.
        assertEquals(1, area.runCheck(ConfigManager.getInstance().getTableInfo("PT"), "PT", "NAME like '东%' and AREA<0").size());

        area.setIgnoreRemark("复核无误");
        // After an ignore remark, record 1 reads as ignored but the rule as a whole does not; the
        // restore remark that follows clears it.
        assertTrue(area.isIgnored("1"));
        assertFalse(area.isIgnoredForAll());
        area.setRestoreRemark("重新检查");
        assertFalse(area.isIgnored("1"));
        area.setCheckEnabled(false);
        assertTrue(area.isIgnoredForAll());
        // Once disabled, the rule counts as ignored for all and returns no failures, although two
        // records still fail its condition.
        assertEquals(0, area.runCheck(ConfigManager.getInstance().getTableInfo("PT"), "PT", "").size());
    }
}
