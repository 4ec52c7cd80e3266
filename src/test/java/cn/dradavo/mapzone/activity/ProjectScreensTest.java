package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfigReflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The project screens as the home's menu reaches them: the project list, its "new" tool and the create screen. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

    private static void idle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theProjectListCreatesAProjectWithTheChosenCoordinateSystemAndListsIt() {
        assertTrue(new APPConfigReflection(RuntimeEnvironment.getApplication()).reflectionConfig());
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        idle();
        GridView tools = list.findViewById(R.id.gv_tool_box_project_manager_fragment);
        tools.performItemClick(tools.getAdapter().getView(0, null, tools), 0, 0);
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(CreateMapActivity.class.getName(), next.getComponent().getClassName());

        CreateMapActivity create = Robolectric.buildActivity(CreateMapActivity.class, next).setup().get();
        ((TextView) create.findViewById(R.id.createmap_mapname_value)).setText("survey");
        create.showCoordinateSystem(null);
        ListView systems = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        systems.performItemClick(null, 0, 0);
        create.findViewById(R.id.btn_create_project_create_map_activity).performClick();
        // The project is made by an AsyncTask on a background thread; its result comes back on the main looper.
        for (int i = 0; i < 100 && create.findViewById(R.id.ll_create_layer_create_map).getVisibility() != android.view.View.VISIBLE; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        File folder = new File(AppSettings.getInstance().getDataDir(), "survey");
        assertTrue(folder.getPath(), folder.isDirectory());
        assertNotNull(folder.list((d, n) -> n.toLowerCase().endsWith(".zdb")));

        list.refreshMenu();
        ListView projects = list.findViewById(R.id.showlistd_main_lv);
        assertEquals(1, projects.getAdapter().getCount());
    }
}
