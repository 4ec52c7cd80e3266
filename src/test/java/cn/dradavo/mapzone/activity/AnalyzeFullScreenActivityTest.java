package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.data.provider.DataProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import workspace.mapzone.WorkspaceImplTest;

/** Overlay analysis: a saved analysis of a layer shows its sums per group, then their total. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeFullScreenActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheSumsPerGroupAndTheirTotal() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        String insert = "INSERT INTO PT (NAME, AREA) VALUES (?,?)";
        provider.execSql(insert, "A", "1.5");
        provider.execSql(insert, "B", "3");
        provider.execSql(insert, "A", "2.5");

        Intent start = new Intent().putExtra("ANALYZE_FILTER", "PT*NAME;AREA;是;面积");
        start.setClassName("cn.dradavo.mapzone", AnalyzeFullScreenActivity.class.getName());
        AnalyzeFullScreenActivity activity = Robolectric.buildActivity(AnalyzeFullScreenActivity.class, start).setup().get();

        LinearLayout table = activity.findViewById(R.id.analyze_full_screen_content);
        assertEquals(4, table.getChildCount());
        assertEquals("A 4", row(table, 1));
        assertEquals("B 3", row(table, 2));
        assertEquals("合计 7", row(table, 3));
    }

    private static String row(LinearLayout table, int index) {
        LinearLayout row = (LinearLayout) table.getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }
}
