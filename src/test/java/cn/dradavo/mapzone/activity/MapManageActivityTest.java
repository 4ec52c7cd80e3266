package cn.dradavo.mapzone.activity;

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

/** The home menu's project screen: a long press selects projects for the bar's batch delete. */
@RunWith(RobolectricTestRunner.class)
public class MapManageActivityTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    @Test
    public void aProjectSelectedAfterALongPressIsDeletedWithItsFolder() throws Exception {
        MainActivity home = ProjectPropertyActivityTest.homeWithProjects("kept", "dropped");

        MapManageActivity screen = ProjectPropertyActivityTest.openFromHomeMenu(home, "工程", MapManageActivity.class);
        ListView projects = screen.findViewById(R.id.aty_showlistd_main_lv);
        assertEquals(2, projects.getAdapter().getCount());
        int at = "dropped".equals(((MapProjectBean) projects.getAdapter().getItem(0)).getProjectName()) ? 0 : 1;
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, at, at);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_delete_bar).getVisibility());
        projects.performItemClick(null, at, at);
        // the bar's third button: 删除
        ((android.view.ViewGroup) screen.findViewById(R.id.list_delete_bar)).getChildAt(2).performClick();

        assertFalse(new File(AppSettings.getInstance().getDataDir(), "dropped").exists());
        assertTrue(new File(AppSettings.getInstance().getDataDir(), "kept").isDirectory());
        assertEquals(1, projects.getAdapter().getCount());
    }
}
