package com.draderio.mapzone.widget.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.draderio.R;
import com.draderio.core.data.table.CheckErrorRecord;

import org.junit.Rule;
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

    @Test
    public void aLayersRecordsMatchingTheFilterAreListedWithTheShownFields() throws Exception {
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        for (String name : new String[]{"东坡", "西坡", "东岭"}) {
            CheckErrorRecord record = new CheckErrorRecord("PT");
            record.setValue("NAME", name);
            record.setValue("AREA", String.valueOf(name.length()));
            assertTrue(record.save());
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QueryResultFragment fragment = QueryResultFragment.create("PT", "");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        fragment.load("PT", "NAME", "NAME like '东%'");
        ShadowLooper.idleMainLooper();

        ListView list = fragment.getView().findViewById(R.id.lv_query_result);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("东坡", list.getAdapter().getItem(0));
        assertEquals("东岭", list.getAdapter().getItem(1));
        assertEquals("名称", ((TextView) fragment.getView().findViewById(R.id.tv_titles_query_result)).getText().toString());
        assertEquals("PT：共2条", ((TextView) fragment.getView().findViewById(R.id.tv_count_query_result)).getText().toString());
    }
}
