package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivityTest.openAreas;
import static cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivityTest.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Overlay analysis: a saved analysis of a layer shows its sums per group, then their total. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeFullScreenActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheSumsPerGroupAndTheirTotal() throws Exception {
        openAreas(folder.newFolder("p").getAbsolutePath() + "/data.zdb");

        Intent start = new Intent().putExtra("ANALYZE_FILTER", "PT*NAME;AREA;是;面积");
        start.setClassName("cn.dradavo.mapzone", AnalyzeFullScreenActivity.class.getName());
        AnalyzeFullScreenActivity activity = Robolectric.buildActivity(AnalyzeFullScreenActivity.class, start).setup().get();

        LinearLayout table = activity.findViewById(R.id.analyze_full_screen_content);
        assertEquals(4, table.getChildCount());
        assertEquals("A 4", row(table, 1));
        assertEquals("B 3", row(table, 2));
        assertEquals("合计 7", row(table, 3));
    }
}
