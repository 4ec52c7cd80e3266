/*
 * Tests the map home's sidebar form over a fresh project whose table PT holds one record named 东沟,
 * opened each time with showSidebarForm. The main looper is idled after each step so posted work
 * runs. The tests edit a field, run the data-check tool against one rule row, and open the
 * full-screen CommonFormActivity from a JSON form in the project's 表单 folder. Others pick values
 * from quick values or a project dictionary, and list or add child records through
 * ChildListActivityTest.addChildTable. Each outcome is read back from the database through
 * ConfigManager.
 */
package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;


import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.Home;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.datacheck.FormImporter;
import com.lorvetec.common.model.ItemRegistry;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;
import workspace.mapzone.WorkspaceImplTest;
import workspace.model.Workspace;

/** The map home's sidebar: a record opens in its table's form there, an edit is stored, and its tools check it. */
@RunWith(RobolectricTestRunner.class)
public class SidebarFormFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set in openHome before each test: the map home, the saved PT record whose primary key every
     * sidebar call passes, and the project workspace whose path is reopened later.
     */
    MainActivity home;
    CheckErrorRecord record;
    Workspace workspace;

    /** The map home with a project whose table PT holds one record. */
    @Before
    public void openHome() throws Exception {
        Screens.freshSettings();
        Home.start();
        home = Screens.home();
        // The project lives in a fresh temporary folder p, so the 表单 folder used by commonForm
        // sits beside data.zdb.
        workspace = WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        record = new CheckErrorRecord("PT");
        record.setValue("NAME", "东沟");
        // save must succeed, since the record's primary key is what the tests open in the sidebar.
        assertTrue(record.save());
    }

    @Test
    public void recordOpensInTheSidebarFormAndAnEditIsSaved() throws Exception {
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();

        // The sidebar fragment sits in fl_layout_sidebar_form; its scroll view wraps the FormView
        // whose inputs are looked up by field name.
        SidebarFormFragment sidebar = (SidebarFormFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        FormView form = ((ScrollFormView) sidebar.getView().findViewById(R.id.auto_from_view)).getFormView();
        assertEquals("东沟", form.getInput("NAME").getText().toString());
        // Setting the text alone stores the edit: the next line queries the table with no save
        // call in between.
        form.getInput("NAME").setText("西沟");
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }

    @Test
    public void theDataCheckToolChecksTheRecordAgainstItsTableRules() throws Exception {
        // The rule table is created with the columns the one rule row needs; the rule flags PT
        // records matching AREA IS NULL, and the saved record only ever had NAME set.
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("CREATE TABLE " + CheckManager.RULE_TABLE
                + " (S_NAME TEXT, S_TABLENAME TEXT, S_SQLCONDITION TEXT, S_CHECKCONTENT TEXT,"
                + " S_INSPECTIONFIELDS TEXT, I_ORDER INTEGER)"));
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO " + CheckManager.RULE_TABLE
                + " VALUES ('面积', 'PT', 'AREA IS NULL', '面积必填', 'AREA', 1)"));
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        View sidebar = home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView();
        View tool = sidebar.findViewById(R.id.fl_button_tools_sidebar_form_three);
        // The third tool slot must carry the 数据检查 tag, so the tap reaches the check tool.
        assertEquals("数据检查", tool.getTag());
        XhLoginActivityTest.tap(tool, "数据检查");
        shadowOf(Looper.getMainLooper()).idle();
        // The check starts CheckDataResultActivity, and its intent is built into a real activity
        // to read the results.
        Intent check = Screens.nextStarted(home);
        assertEquals(CheckDataResultActivity.class.getName(), check.getComponent().getClassName());
        CheckDataResultActivity result = Robolectric.buildActivity(CheckDataResultActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One unfixed result with one error: the AREA rule applied to the single record.
        assertEquals(1, result.getUnfixedResults().size());
        assertEquals(1, result.getUnfixedResults().get(0).getErrorCount());
    }

    /** The table's own form (表单/pt.json with these cells), opened full screen from the record's sidebar form. */
    private CommonFormActivity commonForm(String cells) throws Exception {
        // The cells text is spliced into the JSON right after form_name, so callers pass options
        // and views as raw JSON members.
        File forms = new File(folder.getRoot(), "p/表单");
        forms.mkdirs();
        Files.write(new File(forms, "pt.json").toPath(), ("{\"form_id\":\"PT\",\"form_name\":\"样点\"," + cells + "}").getBytes(StandardCharsets.UTF_8));
        // The forms are imported before the sidebar opens, so PT has a form when the full-screen
        // button is tapped.
        new FormImporter(home).loadForms(new File(folder.getRoot(), "p/data.zdb").getPath(), ItemRegistry.getInstance());
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView()
                .findViewById(R.id.fl_button_full_screen_sidebar_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The intent started by the full-screen button is built by hand into a CommonFormActivity
        // and idled so its form is laid out.
        Intent full = Screens.nextStarted(home);
        assertEquals(CommonFormActivity.class.getName(), full.getComponent().getClassName());
        CommonFormActivity screen = Robolectric.buildActivity(CommonFormActivity.class, full).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The row (child of the list) that shows the text, once the list is laid out. */
    private static View row(RecyclerView list, String text) {
        // A RecyclerView only creates row children during layout, so a fixed 720 by 2000 pixel
        // measure and layout is forced; a row laid out beyond 2000 pixels would not exist and the
        // search would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first child row that contains the text, or null if none does.
            if (Home.find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** A tap on the cell's part (its value or quick-value icon), then on the row of the panel it opens: the panel's rows. */
    private static String pick(CommonFormActivity screen, String title, int part, String value) {
        // part is a view id inside the row, such as the value area or the quick-value icon, so one
        // helper serves both kinds of cell.
        row(screen.findViewById(com.lorvetec.common.R.id.ls_recycler_view_form_view), title).findViewById(part).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        RecyclerView rows = panel.findViewById(com.lorvetec.common.R.id.lv_list_view_multiple_choice_panel);
        // The panel's row texts are captured before the pick, so the result is what the panel
        // listed, for example 东沟西沟.
        String shown = XhLoginActivityTest.texts(rows);
        // The tap goes to the parent of the matching text view, which is the row itself.
        XhLoginActivityTest.tap((View) Home.find(rows, value).getParent(), value);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void withAFormOfItsTableTheFullScreenButtonOpensTheCommonFormScreen() throws Exception {
        CommonFormActivity screen = commonForm("\"views\":[{\"type\":\"text\",\"title\":\"名称\",\"data_key\":\"NAME\"}]");
        // The title bar shows the form_name 样点, and the record's NAME appears somewhere in the
        // window.
        assertEquals("样点", ((TextView) screen.findViewById(R.id.tv_title_base_activity)).getText().toString());
        assertTrue(Home.find(screen.getWindow().getDecorView(), "东沟") != null);
    }

    /** The form saves as it goes (real-time, its default): a quick value picked is in the record's row at once. */
    @Test
    public void theCommonFormStoresAPickedQuickValueAtOnce() throws Exception {
        // options gives NAME the quick values 东沟 and 西沟; picking 西沟 through the icon must reach
        // the table with no save step.
        CommonFormActivity screen = commonForm("\"options\":{\"NAME\":[\"东沟\",\"西沟\"]},"
                + "\"views\":[{\"type\":\"text\",\"title\":\"名称\",\"data_key\":\"NAME\"}]");
        pick(screen, "名称", com.lorvetec.common.R.id.im_value_icon_cell_view, "西沟");
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='西沟'").getCount());
    }

    /** PT's NAME bound to the project dictionary 沟名 (01 东沟, 02 西沟), the project opened again. */
    private void nameDictionary() throws Exception {
        // NAME's code-table condition selects the 沟名 domain, and the two dictionary rows map codes
        // 01 and 02 to 东沟 and 西沟.
        assertTrue(ConfigManager.getInstance().getDatabase().execSql("UPDATE FL_SYS_TABLEMETADATA SET S_CODETABLEWHERE=?"
                + " WHERE S_TABLEID='PT' AND S_FIELDNAME='NAME'", "C_DOMAINNAME='沟名'"));
        for (String[] entry : new String[][]{{"01", "东沟"}, {"02", "西沟"}}) {
            assertTrue(ConfigManager.getInstance().getDatabase().execSql("INSERT INTO FL_SYS_BACKUPDICTS(C_DOMAINNAME,C_CODE,C_NAME,"
                    + "C_PARENTCODE,I_JB) VALUES('沟名',?,?,'',1)", entry[0], entry[1]));
        }
        // The project is opened again so the form sees the new binding and dictionary rows.
        WorkspaceImplTest.openProject(workspace.getPath());
    }

    /** A dictionary cell of the form lists its field's project dictionary, and the code picked is stored. */
    @Test
    public void theCommonFormsDictionaryCellListsTheFieldsProjectDictionary() throws Exception {
        nameDictionary();
        CommonFormActivity screen = commonForm("\"views\":[{\"type\":\"single_selection\",\"title\":\"沟名\","
                + "\"data_key\":\"NAME\",\"dictionary_key\":\"NAME\"}]");
        // The panel lists names, 东沟 then 西沟, while the stored value is the code 02 for 西沟.
        assertEquals("东沟西沟", pick(screen, "沟名", com.lorvetec.common.R.id.ll_content_cell_view_layout, "西沟"));
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='02'").getCount());
    }

    /** With no form of its table, the sidebar form's dictionary field shows its item's name; a tap lists the dictionary
     *  in the choice panel over the sidebar, and the pick is stored as its code. */
    @Test
    public void theSidebarFormsDictionaryFieldListsItsDictionaryAndStoresTheCode() throws Exception {
        nameDictionary();
        // NAME now holds code 01, so the sidebar input should show its name 东沟, which is also the
        // text the tap looks for.
        record.setValue("NAME", "01");
        assertTrue(record.save());
        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        FormView form = Home.find(home.findViewById(R.id.fl_layout_sidebar_form), FormView.class);
        XhLoginActivityTest.tap(form.getInput("NAME"), "东沟");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        // The choice panel's window width must equal the sidebar container's width.
        assertEquals(home.findViewById(R.id.fl_layout_sidebar_form).getWidth(), panel.getWindow().getAttributes().width);
        RecyclerView rows = panel.findViewById(com.lorvetec.common.R.id.lv_list_view_multiple_choice_panel);
        assertEquals("东沟西沟", XhLoginActivityTest.texts(rows));
        XhLoginActivityTest.tap((View) Home.find(rows, "西沟").getParent(), "西沟");
        shadowOf(Looper.getMainLooper()).idle();
        // The input shows the name 西沟 while the row stores its code 02.
        assertEquals("西沟", form.getInput("NAME").getText().toString());
        assertEquals(1, ConfigManager.getInstance().getTable("PT").query("*", "NAME='02'").getCount());
    }

    @Test
    public void theChildTableButtonListsTheRecordsOfTheChildTable() throws Exception {
        // Two rows: the record's 东沟 children in CT, and not the 西沟 row.
        ListView rows = (ListView) openChildList().getView().findViewById(R.id.fl_sidebar_listview);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void theAddButtonOfTheChildListSavesANewChildAndOpensIt() throws Exception {
        SidebarChildListFragment list = openChildList();
        ListView rows = (ListView) list.getView().findViewById(R.id.fl_sidebar_listview);

        // The add button saves a new CT row with the parent's NAME, which takes both the list and
        // the table's 东沟 count from two to three, and opens that row's form in the child sidebar
        // slot.
        list.getView().findViewById(R.id.fl_button_sidebar_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(3, ConfigManager.getInstance().getTable("CT").query("*", "NAME='东沟'").getCount());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child) instanceof SidebarFormFragment);
    }

    /** The record's form, then its child table button: the list of its children, once loaded. */
    private SidebarChildListFragment openChildList() throws Exception {
        // PT lists its children (the child flag of its settings); CT hangs off PT by NAME, one to many.
        cn.dradavo.mapzone.common.ChildListActivityTest.addChildTable(workspace, "{\"childTableFlag\":\"1\"}");
        // Reopened so the new layer and relation are loaded before the sidebar reads PT.
        WorkspaceImplTest.openProject(workspace.getPath());

        home.showSidebarForm("PT", record.getPkUid(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        View button = home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form).getView()
                .findViewById(R.id.fl_button_child_table_sidebar_form);
        // Visibility is asserted first, so a hidden button fails here rather than as a missing
        // list.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The child list takes the form's place in the same sidebar container, so it is looked up
        // there.
        SidebarChildListFragment list = (SidebarChildListFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        ListView rows = (ListView) list.getView().findViewById(R.id.fl_sidebar_listview);
        // Rows load asynchronously: up to 100 rounds of a 20 ms sleep plus a looper idle, stopping
        // once the adapter has rows; callers assert the count themselves.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }
}
