package cn.dradavo.mapzone.activity;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.calvira.dradavo.common.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.MapProjectBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home menu's project screen: a tap opens a project after its check, a long press selects projects for the bar's batch delete. */
@RunWith(RobolectricTestRunner.class)
public class MapManageActivityTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    /** The tapped project's row on the screen the home's menu opens. */
    private static void tap(MainActivity home, String name) {
        ListView projects = ProjectPropertyActivityTest.openFromHomeMenu(home, "工程", MapManageActivity.class).findViewById(R.id.aty_showlistd_main_lv);
        int at = name.equals(((MapProjectBean) projects.getAdapter().getItem(0)).getProjectName()) ? 0 : 1;
        projects.performItemClick(null, at, at);
    }

    /** A project whose system table went missing after it had been open is refused with the check's message; the open project stays. */
    @Test
    public void aProjectDamagedAfterItWasOpenIsRefusedWithItsCheck() throws Exception {
        MainActivity home = ProjectPropertyActivityTest.homeWithProjects("damaged", "kept");
        for (String name : new String[]{"damaged", "kept"}) {
            tap(home, name);
            ProjectScreensTest.waitFor(() -> name.equals(AppSettings.getInstance().getMapKey()));
            Home.settle();
        }
        SQLiteDatabase zdb = SQLiteDatabase.openDatabase(AppSettings.getInstance().getDataDir() + "/damaged/damaged.zdb", null, 0);
        zdb.execSQL("DROP TABLE FL_SYS_DATAREG");
        zdb.close();
        tap(home, "damaged");
        assertTrue(ProjectPropertyActivityTest.message().contains("系统表【FL_SYS_DATAREG】不存在。"));
        assertEquals("kept", AppSettings.getInstance().getMapKey());
    }

    /** In the selection the box sits beside the whole name and folder. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aProjectSelectedAfterALongPressIsDeletedWithItsFolder() throws Exception {
        MainActivity home = ProjectPropertyActivityTest.homeWithProjects("kept", "dropped");

        MapManageActivity screen = ProjectPropertyActivityTest.openFromHomeMenu(home, "工程", MapManageActivity.class);
        ListView projects = screen.findViewById(R.id.aty_showlistd_main_lv);
        assertEquals(2, projects.getAdapter().getCount());
        int at = "dropped".equals(((MapProjectBean) projects.getAdapter().getItem(0)).getProjectName()) ? 0 : 1;
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, at, at);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_delete_bar).getVisibility());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.view.ViewGroup row = (android.view.ViewGroup) projects.getChildAt(at);
        assertTrue(row.getChildAt(0) instanceof android.widget.CheckBox && row.getChildAt(1).getBottom() <= row.getHeight() - row.getPaddingBottom());
        projects.performItemClick(null, at, at);
        // the bar's third button: 删除
        ((android.view.ViewGroup) screen.findViewById(R.id.list_delete_bar)).getChildAt(2).performClick();

        assertFalse(new File(AppSettings.getInstance().getDataDir(), "dropped").exists());
        assertTrue(new File(AppSettings.getInstance().getDataDir(), "kept").isDirectory());
        assertEquals(1, projects.getAdapter().getCount());
    }
}
