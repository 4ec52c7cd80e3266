/*
 * Saves analysis records as encoded strings through the singleton store and reads them back by
 * table name.
 */
package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;

import com.calvira.dradavo.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeTemplateStoreTest {
    private final AnalyzeTemplateStore store = AnalyzeTemplateStore.getInstance();

    @Before
    public void setUp() throws Exception {
        Screens.freshSettings();
        // The store is shared by all tests, so it reloads after fresh settings rather than keeping
        // an earlier test's records.
        store.reload();
    }

    @Test
    public void aSavedAnalysisIsFoundByItsTable() {
        // The string reads table*conditions;fields;total;name, with conditions split on commas:
        // here T1, [a, b], [c], "1" and Stat, as the assertions below check.
        store.saveAnalyze("T1*a,b;c;1;Stat");
        store.saveAnalyze("T2*x;y;0;Other");

        // Lower-case t1 finds T1, so the table match ignores case.
        TemplateAnalyzeBean bean = store.findByTable("t1");

        assertEquals("Stat", bean.getAnalyzeName());
        assertEquals(Arrays.asList("a", "b"), bean.getAnalyzeConditions());
        assertEquals(Arrays.asList("c"), bean.getAnalyzeFields());
        // The bean returned is not the one held in the store's list.
        assertNotSame(store.analyzeBeans.get(0), bean);
        assertNull(store.findByTable("T3"));
    }

    @Test
    public void onlyTheTotalChangedReplacesTheRecordAndANewNameIsAppended() {
        store.saveAnalyze("T1*a;c;1;Stat");
        // Only the total flag differs, so the record is replaced and reload still gives one
        // record.
        store.saveAnalyze("T1*a;c;0;Stat");
        assertEquals(1, store.reload().size());
        assertEquals("0", store.findByTable("T1").getIsShowTotal());

        // A new name for the same table is appended as a second record.
        store.saveAnalyze("T1*a;c;0;Renamed");
        assertEquals(2, store.reload().size());
    }
}
