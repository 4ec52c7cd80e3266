package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvira.dradavo.Screens;
import com.draderio.core.check.CheckManager;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.mapzone.checkrule.ui.CheckDataResultActivity;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.datacheck.FormImporter;
import com.lorvetec.common.model.ItemRegistry;
import workspace.mapzone.WorkspaceImplTest;
import workspace.model.Workspace;

/** The map home's sidebar: a record opens in its table's form there, an edit is stored, and its tools check it. */
@RunWith(RobolectricTestRunner.class)
public class SidebarFormFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity home;
    CheckErrorRecord record;
    Workspace workspace;

    /** The map home with a project whose table PT holds one record. */
    @Before
    public void openHome() throws Exception {
        Screens.freshSettings();
        Home.start();
        home = Screens.home();
        workspace = WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        record = new CheckErrorRecord("PT");
        record.setValue("NAME", "东沟");
        assertTrue(record.save());
    }

    @Test
    public void recordOpensInTheSidebarFormAndAnEditIsSaved() throws Exception {
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();

        SidebarFormFragment sidebar = (SidebarFormFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        FormView form = ((ScrollFormView) sidebar.getView().findViewById(R.id.auto_from_view)).getFormView();
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        form.getInput("NAME").setText("西沟");
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }

    @Test
    public void theDataCheckToolChecksTheRecordAgainstItsTableRules() throws Exception {
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("CREATE TABLE " + CheckManager.RULE_TABLE
                + " (S_NAME TEXT, S_TABLENAME TEXT, S_SQLCONDITION TEXT, S_CHECKCONTENT TEXT,"
                + " S_INSPECTIONFIELDS TEXT, I_ORDER INTEGER)"));
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO " + CheckManager.RULE_TABLE
                + " VALUES ('面积', 'PT', 'AREA IS NULL', '面积必填', 'AREA', 1)"));
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        View sidebar = home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView();
        View tool = sidebar.findViewById(R.id.fl_button_tools_sidebar_form_three);
        assertEquals("数据检查", tool.getTag());
        tool.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = Screens.nextStarted(home);
        assertEquals(CheckDataResultActivity.class.getName(), check.getComponent().getClassName());
        CheckDataResultActivity result = Robolectric.buildActivity(CheckDataResultActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.getUnfixedResults().size());
        assertEquals(1, result.getUnfixedResults().get(0).getErrorCount());
    }

    @Test
    public void withAFormOfItsTableTheFullScreenButtonOpensTheCommonFormScreen() throws Exception {
        File forms = new File(folder.getRoot(), "p/表单");
        forms.mkdirs();
        Files.write(new File(forms, "pt.json").toPath(), ("{\"form_id\":\"PT\",\"form_name\":\"样点\",\"views\":["
                + "{\"type\":\"text\",\"title\":\"名称\",\"data_key\":\"NAME\"}]}").getBytes(StandardCharsets.UTF_8));
        new FormImporter(home).loadForms(new File(folder.getRoot(), "p/data.zdb").getPath(), ItemRegistry.getInstance());
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView()
                .findViewById(R.id.fl_button_full_screen_sidebar_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent full = Screens.nextStarted(home);
        assertEquals(CommonFormActivity.class.getName(), full.getComponent().getClassName());
        CommonFormActivity screen = Robolectric.buildActivity(CommonFormActivity.class, full).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("样点", ((TextView) screen.findViewById(R.id.tv_title_base_activity)).getText().toString());
        assertTrue(cn.dradavo.mapzone.activity.Home.find(screen.getWindow().getDecorView(), "东沟") != null);
    }

    @Test
    public void theChildTableButtonListsTheRecordsOfTheChildTable() throws Exception {
        // PT lists its children (the child flag of its settings); CT hangs off PT by NAME, one to many.
        cn.dradavo.mapzone.common.ChildListActivityTest.addChildTable(workspace, "{\"childTableFlag\":\"1\"}");
        WorkspaceImplTest.openProject(workspace.getPath());

        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        View button = home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView()
                .findViewById(R.id.fl_button_child_table_sidebar_form);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SidebarChildListFragment list = (SidebarChildListFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        ListView rows = (ListView) list.getView().findViewById(R.id.fl_sidebar_listview);
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows.getAdapter().getCount());
    }
}
