/*
 * Exercises the analysis sums screen in two ways: started directly with an ANALYZE_FILTER extra
 * over a project opened by openAreas, and reached from the home. From the home, a selected
 * square's 叠加分析 first opens the AnalyzeFragment in the sidebar, and once an analysis has been run
 * and kept, it opens the sums screen straight away. Helpers drive the selection bar's popup grid
 * and the fragment's spinners and add buttons. They also build the sums screen from each recorded
 * intent so its table rows can be read.
 */
package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivityTest.openAreas;
import static cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.fragment.AnalyzeFragment;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.data.provider.DataProvider;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Overlay analysis: set for a layer from the home's selection; a saved analysis of a layer shows its sums per group, then their total. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyzeFullScreenActivityTest {
    /**
     * Each test's project lives under this folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Each value stays on one line, though a sum is wider than its heading. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheSumsPerGroupAndTheirTotal() throws Exception {
        openAreas(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // Adds one more A row of 7.25; the expected A sum of 11.25 means the project's other A
        // rows add 4.
        ConfigManager.getInstance().getDataProvider().execSql("INSERT INTO PT (NAME, AREA) VALUES (?,?)", "A", "7.25");

        // The analysis reaches the screen only through this extra.
        Intent start = new Intent().putExtra("ANALYZE_FILTER", "PT*NAME;AREA;是;面积");
        // An explicit component lets Robolectric build the activity from a hand-made intent.
        start.setClassName("cn.dradavo.mapzone", AnalyzeFullScreenActivity.class.getName());
        AnalyzeFullScreenActivity activity = Robolectric.buildActivity(AnalyzeFullScreenActivity.class, start).setup().get();

        LinearLayout table = activity.findViewById(R.id.analyze_full_screen_content);
        // Four children: a first row, then one row per group (A and B), then the 合计 row; 11.25
        // plus 3 gives the 14.25 total.
        assertEquals(4, table.getChildCount());
        assertEquals("A 11.25", row(table, 1));
        assertEquals("B 3", row(table, 2));
        assertEquals("合计 14.25", row(table, 3));
        // Lets the pending layout run, since getLineCount reads the laid-out text; the native
        // graphics mode gives real text widths.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Checks both cells of all four rows, the first row included.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 2; c++) {
                assertEquals(1, ((android.widget.TextView) ((LinearLayout) table.getChildAt(r)).getChildAt(c)).getLineCount());
            }
        }
    }

    /**
     * From the home: 叠加分析 on a square of a layer with no analysis opens the analysis page in the sidebar; grouped by 名称
     * over 面积, its 分析 shows the sums and keeps the analysis, so 叠加分析 then shows them at once.
     */
    @Test
    public void overlayAnalysisIsSetOnItsPageAndThenShowsTheSums() throws Exception {
        // The setup runs before the home starts: PG gains a DOUBLE AREA column, its metadata row
        // gives the alias 面积 that the page's spinner lists, and every PG feature gets 2.5.
        ActivityController<MainActivity> controller = MapHomeTest.startHome(() -> {
            DataProvider provider = ConfigManager.getInstance().getDataProvider();
            provider.execSql("ALTER TABLE PG ADD COLUMN AREA DOUBLE");
            provider.execSql("INSERT INTO FL_SYS_TABLEMETADATA (S_TABLEID,S_FIELDNAME,I_FIELDID,S_FIELDALIASNAME,S_DATATYPE) VALUES ('PG','AREA',2,'面积','DOUBLE')");
            provider.execSql("UPDATE PG SET AREA=2.5");
        });
        MainActivity home = controller.get();
        MapControl control = MapzoneApplication.getInstance().getMapControl();
        // Taps the map at a point given in CGCS2000 longitude and latitude so a PG square is
        // selected; framing and idling let the tap's work finish.
        MapHomeTest.tap(control, control.toScreenPoint(new app.geometry.GeoPoint(MapHomeEditToolsTest.CGCS2000, 113.505, 30.255)));
        MapHomeEditToolsTest.frame(control);
        MapHomeTest.idle();

        overlayAnalysis(home);
        // With no saved analysis, the menu entry loads the setting page into the sidebar container
        // instead of starting the sums screen.
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.analyze_fragment_content_fl);
        assertTrue(page instanceof AnalyzeFragment);
        pick(page, R.id.sp_condition_analyze_fragment, R.id.btn_add_condition_analyze_fragment, "名称");
        pick(page, R.id.sp_field_analyze_fragment, R.id.btn_add_field_analyze_fragment, "面积");
        page.getView().findViewById(R.id.btn_run_analyze_fragment).performClick();
        // Running the analysis starts the sums screen and keeps the analysis; the first data row
        // holds the selected square's 2.5.
        assertEquals("PG 2.5", row(sums(Shadows.shadowOf(home).getNextStartedActivity()), 1));

        overlayAnalysis(home);
        // Now the same menu entry starts the sums screen at once, with the same row.
        assertEquals("PG 2.5", row(sums(Shadows.shadowOf(home).getNextStartedActivity()), 1));
        // Ends the home's lifecycle before the next test.
        controller.pause().stop().destroy();
    }

    /** The selection bar's 更多, then its 叠加分析. */
    private static void overlayAnalysis(MainActivity home) {
        // The popup grid is found through the latest popup window, so 更多 must be idled into view
        // first.
        MapHomeTest.button(home.getWindow().getDecorView(), "更多").performClick();
        MapHomeTest.idle();
        android.widget.GridView grid = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.select_tools_view_gridview);
        // Every grid item named 叠加分析 is clicked; if none is, the caller's later lookups find no
        // page or intent and its asserts fail.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("叠加分析".equals(((cn.dradavo.mapzone.bean.DetailsMenusBean) grid.getAdapter().getItem(i)).getMenuName())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        MapHomeTest.idle();
    }

    /**
     * Selects the last spinner item equal to the field name, then presses the add button; with no
     * match, the current selection is added.
     */
    private static void pick(Fragment page, int spinnerId, int addId, String field) {
        Spinner spinner = page.getView().findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (field.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        page.getView().findViewById(addId).performClick();
    }

    /**
     * Builds the sums screen from the recorded intent and returns its content table for row reads.
     */
    private static LinearLayout sums(Intent shown) {
        return Robolectric.buildActivity(AnalyzeFullScreenActivity.class, shown).setup().get().findViewById(R.id.analyze_full_screen_content);
    }
}
