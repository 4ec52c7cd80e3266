package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.calvira.dradavo.Screens;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.StartApp;
import cn.dradavo.mapzone.activity.MainActivity;
import workspace.mapzone.WorkspaceImplTest;

/** The map home's sidebar: a record opens in its table's form there, and an edit is saved. */
@RunWith(RobolectricTestRunner.class)
public class SidebarFormFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordOpensInTheSidebarFormAndAnEditIsSaved() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        StartApp.bindServices();
        Screens.freshSettings();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        CheckErrorRecord record = new CheckErrorRecord("PT");
        record.setValue("NAME", "东沟");
        assertTrue(record.save());

        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();

        SidebarFormFragment sidebar = (SidebarFormFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        FormView form = ((ScrollFormView) sidebar.getView().findViewById(R.id.auto_from_view)).getFormView();
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        form.getInput("NAME").setText("西沟");
        assertTrue(form.save());
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }
}
