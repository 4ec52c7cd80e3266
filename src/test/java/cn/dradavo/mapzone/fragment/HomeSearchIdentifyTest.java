/*
 * Drives the map home's fuzzy search on a 360x640 dp xhdpi screen. Before each test it writes a
 * project config into the data directory's home folder that names PG as the fuzzy-search table.
 * Unless the test name starts with withNoPageSize, the config also sets a page size of 20;
 * MapHomeTest then opens the home, which is closed after each test. Each test sets PG's display
 * template and search field, opens the search panel, types PG and counts the result rows.
 */
package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.ProjectConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.GeoMap;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MapHomeTest;

/** The home's search and identify panels over the project that MapHomeTest opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeSearchIdentifyTest {
    /**
     * One MapHomeTest instance per test supplies the home activity, its map and the idle helper.
     */
    final MapHomeTest home = new MapHomeTest();
    @Rule
    public TestName test = new TestName();

    @Before
    public void open() throws Exception {
        File dir = new File(AppSettings.initInstance(RuntimeEnvironment.getApplication()).getDataDir(), "home");
        dir.mkdirs();
        // The test's own name picks the config: a method starting with withNoPageSize gets no
        // SearchPageSize line, so that case runs without the setting.
        String pageSize = test.getMethodName().startsWith("withNoPageSize") ? "" : "SearchPageSize=20\n";
        // Written before openHome, so the config is in place when the home opens.
        Files.write(new File(dir, ProjectConfig.FILE_NAME).toPath(), ("FuzzySearchTables=PG\n" + pageSize).getBytes("UTF-8"));
        home.openHome();
    }

    @After
    public void close() {
        home.closeHome();
    }

    @Test
    public void theSearchButtonFindsAFeatureByKeywordAndLocatesIt() throws Exception {
        // The template #NAME#（#table_name#） puts the record's NAME and the table name into each
        // result row; searchFields names NAME as the field the keyword is looked up in.
        ConfigManager.getInstance().getTable("PG").getTableConfig().getLayerSettings().put("displayTemplate", "#NAME#（#table_name#）").put("searchFields", "NAME");
        GeoMap map = home.map;
        home.home.findViewById(R.id.fuzzy_search_bt).performClick();
        MapHomeTest.idle();
        // a tap on the panel's blank part, over 图层 beneath it, stays in the panel
        int[] at = new int[2];
        home.home.findViewById(R.id.kuaijietuceng).getLocationInWindow(at);
        // A down and an up event 10 px inside the 图层 button's window position, dispatched through
        // the decor view as a real tap would be.
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            home.home.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + 10, at[1] + 10, 0));
        }
        MapHomeTest.idle();
        // A null latest popup means no popup window was opened by the tap.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        ((EditText) home.home.findViewById(R.id.query_dic_select_et)).setText("PG");
        MapHomeTest.idle();
        ListView results = home.home.findViewById(R.id.query_dictionary_select_lv);
        // Exactly one PG record matches the keyword PG.
        assertEquals(1, results.getAdapter().getCount());
        // the row is the template with the record's values, lowercased as the list shows it
        assertEquals(("PG（" + ConfigManager.getInstance().getTableInfo("PG").getTitle() + "）").toLowerCase(), cn.dradavo.mapzone.activity.Home
                .find(results.getAdapter().getView(0, null, results), android.widget.TextView.class).getText().toString());
        // Clicking the row locates the feature: the map centre must then lie within 1e-6 of
        // 113.505, 30.255, the feature's position in the project MapHomeTest opens.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        MapHomeTest.idle();
        assertEquals(113.505, map.getCenter().getX(), 1e-6);
        assertEquals(30.255, map.getCenter().getY(), 1e-6);
    }

    @Test
    public void withNoPageSizeSetTheSearchStillListsTheMatch() throws Exception {
        // A bare #NAME# template is enough here, since only the row count is checked.
        ConfigManager.getInstance().getTable("PG").getTableConfig().getLayerSettings().put("displayTemplate", "#NAME#").put("searchFields", "NAME");
        home.home.findViewById(R.id.fuzzy_search_bt).performClick();
        MapHomeTest.idle();
        ((EditText) home.home.findViewById(R.id.query_dic_select_et)).setText("PG");
        MapHomeTest.idle();
        assertEquals(1, ((ListView) home.home.findViewById(R.id.query_dictionary_select_lv)).getAdapter().getCount());
    }
}
