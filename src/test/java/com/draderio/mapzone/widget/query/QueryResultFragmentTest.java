/*
 * Covers the query result list in two settings. First the fragment is embedded in a plain activity
 * and loaded with a filter. Then QueryResultActivity is opened over the map home as its record
 * pager does it. Both read PT rows saved through CheckErrorRecord into a freshly opened project.
 * The second test shows that a tapped row is handed to the home's pager, which loads records past
 * the first page of 20.
 */
package com.draderio.mapzone.widget.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.activity.ProjectScreensTest;
import cn.dradavo.mapzone.activity.QueryResultActivity;
import cn.dradavo.mapzone.project.DataSyncManagerTest;

import com.calvira.dradavo.Screens;

import com.draderio.R;
import com.draderio.core.data.table.CheckErrorRecord;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import workspace.mapzone.WorkspaceImplTest;

@RunWith(RobolectricTestRunner.class)
public class QueryResultFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The home's state keeper is one for the process and listens on the process's event bus; a later test's home starts it anew. */
    @After
    public void tearDown() {
        // Reuses the project screens' teardown so the process-wide state keeper does not carry
        // this test's home into the next test.
        new ProjectScreensTest().tearDown();
    }

    @Test
    public void aLayersRecordsMatchingTheFilterAreListedWithTheShownFields() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // AREA is set to each name's length, 2 for all three, so only NAME tells the rows apart.
        for (String name : new String[]{"东坡", "西坡", "东岭"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            record.setValue("AREA", String.valueOf(name.length()));
            assertTrue(record.save());
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The second argument leaves the fragment's initial filter empty; the real query comes
        // later through load.
        QueryResultFragment fragment = QueryResultFragment.create("PT", "");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        // Loads table PT showing field NAME, filtered to names starting with 东, which matches 东坡
        // and 东岭 but not 西坡.
        fragment.load("PT", "NAME", "NAME like '东%'");
        ShadowLooper.idleMainLooper();

        ListView list = fragment.getView().findViewById(R.id.lv_query_result);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("东坡", list.getAdapter().getItem(0));
        assertEquals("东岭", list.getAdapter().getItem(1));
        assertEquals("名称", ((TextView) fragment.getView().findViewById(R.id.tv_titles_query_result)).getText().toString());
        // The count label is built from the table alias 样点 and the number of matched rows.
        assertEquals("样点：共2条", ((TextView) fragment.getView().findViewById(R.id.tv_count_query_result)).getText().toString());
    }

    /** The list screen as the home's record pager opens it: a tapped row opens on the map home, whose pager loads the next page past the first 20. */
    @Test
    public void aTappedRecordOpensOnTheMapHomeWhosePagerLoadsTheNextPage() throws Exception {
        Screens.freshSettings();
        MainActivity home = Home.open();
        WorkspaceImplTest.openProject(folder.newFolder("q").getAbsolutePath() + "/data.zdb");
        // 25 records are one more page than the pager's first 20, so page 21 onward must be
        // fetched later.
        for (int i = 1; i <= 25; i++) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", "样点" + i);
            assertTrue(record.save());
        }
        QueryDefinition.QueryBean query = new QueryDefinition.QueryBean();
        query.tableId = "PT";
        query.tableName = "PT";
        Intent intent = new Intent(home, QueryResultActivity.class);
        intent.putExtra("queryBean", query);
        intent.putExtra("tableName", "PT");
        // visible() attaches the window so the list lays out children, which performItemClick
        // below needs.
        QueryResultActivity list = Robolectric.buildActivity(QueryResultActivity.class, intent).setup().visible().get();
        ListView rows = list.findViewById(R.id.lv_query_result);
        assertEquals(25, rows.getAdapter().getCount());

        // Tapping position 1 finishes the list and makes the home's pager open on index 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertTrue(list.isFinishing());
        Home.idle();
        ViewPager pager = home.findViewById(cn.dradavo.mapzone.R.id.vp_location_data_query_item_fragment);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(25, pager.getAdapter().getCount());
        // Index 21 holds the 22nd record (样点22), which lies past the first 20 the pager loaded at
        // first.
        pager.setCurrentItem(21);
        Home.idle();
        assertTrue(DataSyncManagerTest.shows(home.getWindow().getDecorView(), "样点22"));
    }
}
