/*
 * Tests on the field list screen of a layer in a project made from the home. The fieldsOf helper
 * builds the visible screen, menu taps 更多 and picks a popup entry by position, and addField fills
 * and confirms the field editor that the first entry starts. One test adds a field and moves it to
 * the top in the bulk order, one types a value into a newly added field, and one saves a field
 * bound to a dictionary named in lower case. ProjectScreensTest's teardown runs after each test.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.mapzone.data.provider.DataProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import cn.dradavo.mapzone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The layer's field list: a field added through its menu, then moved to the top in the bulk order and saved; a field added to the open project takes a typed value. */
@RunWith(RobolectricTestRunner.class)
public class LayerFieldActivityTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    /** The screen's "more" menu entry at the position. */
    private static void menu(LayerFieldActivity screen, int position) {
        // 更多 sits on the first child of the menu bar; the popup it opens is the application's
        // latest popup window, and that popup's content is the list of entries.
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(((ViewGroup) screen.findViewById(R.id.menu_bar_activity_base)).getChildAt(0), "更多");
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
    }

    /** The field list of the layer of a project made in the home. */
    private static ActivityController<LayerFieldActivity> fieldsOf(String project, String layer) throws Exception {
        Home.open();
        ProjectScreensTest.projectWithLayer(project, layer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerFieldActivity.class)
                .putExtra("TableName", layer).putExtra("FeatureLayerName", layer);
        // The controller is returned, set up and visible, so that a test can pause and resume the
        // screen.
        return Robolectric.buildActivity(LayerFieldActivity.class, intent).setup().visible();
    }

    /** A field added through the screen's menu entry 添加字段. */
    private static void addField(LayerFieldActivity screen, String name, String alias) {
        menu(screen, 0); // 添加字段
        // The menu entry starts StructFieldActivity; the editor is built from that next started
        // intent.
        StructFieldActivity field = Robolectric.buildActivity(StructFieldActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) field.findViewById(R.id.templayer_feildname)).setText(name);
        ((EditText) field.findViewById(R.id.templayer_feildalias)).setText(alias);
        ProjectScreensTest.clickText(field, "确定");
    }

    @Test
    public void aFieldMovedToTheTopIsSavedFirstInTheFieldTable() throws Exception {
        ActivityController<LayerFieldActivity> controller = fieldsOf("ordered", "OD");
        LayerFieldActivity screen = controller.get();

        addField(screen, "AGE", "龄级");
        // The added field is checked only after a pause and resume; the screen's fields then hold
        // AGE at index 1, after the one field already there.
        controller.pause().resume();
        assertEquals("AGE", screen.fields.get(1).fieldName);

        menu(screen, 1); // 字段排序
        ListView list = screen.findViewById(R.id.lv_layer_field);
        // The row at position 1, AGE, is ticked through the first checkbox in its view; then the
        // bulk-order top button and save are pressed in that order.
        Home.find(list.getAdapter().getView(1, null, list), android.widget.CheckBox.class).performClick();
        screen.findViewById(R.id.bulkorder_zhiding).performClick();
        screen.findViewById(R.id.bulkorder_save).performClick();

        assertEquals("AGE", screen.fields.get(0).fieldName);
        // Both the screen's list and the table structure held by ConfigManager must start with
        // AGE, so the order is saved and not only shown.
        assertEquals("AGE", ConfigManager.getInstance().getTable("OD").getStructure().getFieldList().get(0).fieldName);
    }

    /** A field added while its project is open takes the value typed into a record's form at once. */
    @Test
    public void aValueTypedIntoAFieldAddedToTheOpenProjectIsStored() throws Exception {
        // AREA is added to XB while that project is open.
        addField(fieldsOf("grown", "XB").get(), "AREA", "面积");

        CheckErrorRecord plot = new CheckErrorRecord("XB");
        plot.setValue("TREE", "杉木");
        // The record is saved first so it has the primary key that the details form is opened
        // with.
        assertTrue(plot.save());
        Intent details = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("tableName", "XB").putExtra("PRIMARY_KEY", plot.getPkUid());
        // Text is set in the form's AREA input with no save click, so the count below needs the
        // value to reach the table from the input alone.
        Robolectric.buildActivity(DetailsActivity.class, details).setup().get().getFormView().getInput("AREA").setText("2.5");
        // The query on AREA='2.5' must find exactly that one record.
        assertEquals(1, ConfigManager.getInstance().getTable("XB").query("*", "AREA='2.5'").getCount());
    }

    /** A field on a dictionary named in lower case, opened from the field list with a new alias, is saved with its dictionary. */
    @Test
    public void aFieldOnALowerCaseDictionaryIsSavedFromItsPropertiesScreen() throws Exception {
        LayerFieldActivity screen = fieldsOf("coded", "CD").get();
        DataProvider provider = ConfigManager.getInstance().getDataProvider();
        // The backup dictionary table is made only when the project lacks it, with the columns the
        // insert below names; that insert leaves I_JB empty.
        if (!provider.tableExists("FL_SYS_BACKUPDICTS")) {
            assertTrue(provider.execSql("CREATE TABLE FL_SYS_BACKUPDICTS (C_DOMAINNAME TEXT, C_CODE TEXT, C_NAME TEXT, C_PARENTCODE TEXT, I_JB INTEGER)"));
        }
        // The domain name is the lower-case "tree", the case this test covers.
        assertTrue(provider.execSql("INSERT INTO FL_SYS_BACKUPDICTS (C_DOMAINNAME, C_CODE, C_NAME, C_PARENTCODE) VALUES (?,?,?,?)", "tree", "110", "油松", ""));
        // The manager is reloaded so that it holds the inserted row.
        ConfigManager.getInstance().getDictionaryManager().reload();
        FieldInfo tree = ConfigManager.getInstance().getTable("CD").getStructure().getField("TREE");
        tree.codeTable = "FL_SYS_BACKUPDICTS";
        // The where clause keeps its doubled single quotes; the last assertion needs it unchanged
        // after the screen saves.
        tree.codeTableWhere = "[C_DOMAINNAME]=''tree''";
        assertTrue(tree.save(provider));

        ListView list = screen.findViewById(R.id.lv_layer_field);
        // Row 0 must be TREE, since the alias set on the opened editor is checked on tree.
        list.getAdapter().getView(0, null, list).performClick();
        StructFieldActivity field = Robolectric.buildActivity(StructFieldActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) field.findViewById(R.id.templayer_feildalias)).setText("主要树种");
        ProjectScreensTest.clickText(field, "确定");

        assertTrue(field.isFinishing());
        // The FieldInfo read before the screen opened is checked, so the save has to update that
        // same object.
        assertEquals("主要树种", tree.alias);
        assertEquals("[C_DOMAINNAME]=''tree''", tree.codeTableWhere);
    }
}
