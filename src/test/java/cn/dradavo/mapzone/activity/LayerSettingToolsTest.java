/*
 * Tests on the settings screen of layer XB in a new project opened in the home, built by
 * settingsOf. The next helper builds the screen that the previous one started, back sends a full
 * back press and idles, and pick selects a spinner entry by its label. The tests cover where each
 * tool leads, the word before each value field, a polygon symbol kept after the project is opened
 * again, and an auto-fill fixed value kept in the layer's settings.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.dradavo.mapzone.R;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.data.core.bean.AutoFillBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The layer settings' tools, as the shipped config shows them: the class symbols lead to the layer's symbol editor, the advanced settings and the labels open. */
@RunWith(RobolectricTestRunner.class)
public class LayerSettingToolsTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    @Test
    public void theSymbolToolOpensThePolygonEditorOfTheDefaultSymbolAndTheAdvancedToolItsScreen() throws Exception {
        LayerSettingActivity settings = settingsOf("styled");

        // 分类符号 opens the symbol list, whose first entry must open the polygon editor with ISDEF
        // true.
        ProjectScreensTest.clickText(settings, "分类符号");
        FeatureLayerRendererActivity symbols = Robolectric.buildActivity(FeatureLayerRendererActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView items = symbols.findViewById(R.id.lv_items_layer_renderer);
        items.performItemClick(null, 0, 0);
        Intent edit = Shadows.shadowOf(symbols).getNextStartedActivity();
        assertEquals(FeatureLayerRendererEditPolygon.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("ISDEF", false));
        // Each target screen is only set up, which checks that it opens with the intent it was
        // sent.
        Robolectric.buildActivity(FeatureLayerRendererEditPolygon.class, edit).setup();

        ProjectScreensTest.clickText(settings, "高级设置");
        Intent advanced = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(FeatureLayerAdvancedSetting_new.class.getName(), advanced.getComponent().getClassName());
        Robolectric.buildActivity(FeatureLayerAdvancedSetting_new.class, advanced).setup();

        ProjectScreensTest.clickText(settings, "标注");
        Intent labels = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(FeatureLayerLabelActivity.class.getName(), labels.getComponent().getClassName());
        Robolectric.buildActivity(FeatureLayerLabelActivity.class, labels).setup();
    }

    /** Each property value and scale field has its word just before it. */
    @Test
    public void eachValueAndScaleFieldCarriesItsWord() throws Exception {
        LayerSettingActivity settings = settingsOf("worded");
        StringBuilder words = new StringBuilder();
        // Nine views: seven value texts and the two zoom fields.
        for (int id : new int[]{R.id.tv_layer_name_layer_activity, R.id.tv_layer_property_table_name, R.id.tv_layer_type_layer_activity,
                R.id.tv_storage_location_layer_activity, R.id.tv_coordinate_system_layer_activity, R.id.tv_record_size_layer_activity,
                R.id.tv_data_range_layer_activity, R.id.et_zoom_in_layer_activity, R.id.et_zoom_out_layer_activity}) {
            android.view.ViewGroup row = (android.view.ViewGroup) settings.findViewById(id).getParent();
            // The word is the sibling just before the view in its parent, so each view must have a
            // sibling ahead of it in that parent.
            words.append(((android.widget.TextView) row.getChildAt(row.indexOfChild(settings.findViewById(id)) - 1)).getText()).append(' ');
        }
        // Each word is followed by one space, so the string ends with one; the two zoom words end
        // in a plain colon and the rest in a full-width one.
        assertEquals("图层名称： 属性表： 图层类型： 存储位置： 坐标系： 记录数： 数据范围： 放大大于1: 缩小小于1: ", words.toString());
    }

    /** The settings of layer XB of a new project, opened in the home. */
    private static LayerSettingActivity settingsOf(String project) throws Exception {
        Home.open();
        ProjectScreensTest.projectWithLayer(project, "XB");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerSettingActivity.class).putExtra("FeatureLayerName", "XB");
        return Robolectric.buildActivity(LayerSettingActivity.class, intent).setup().get();
    }

    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Robolectric's getNextStartedActivity takes the intent out of the queue, so each call
        // gets the next start, and calls must follow the starts in order.
        return Robolectric.buildActivity(type, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void back(android.app.Activity screen) {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // A key down and then a key up together make one back press.
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // Idling lets the work posted by the back press run.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aPolygonSymbolChosenOnTheEditorIsDrawnAfterTheProjectIsOpenedAgain() throws Exception {
        LayerSettingActivity settings = settingsOf("kept");
        ProjectScreensTest.clickText(settings, "分类符号");
        FeatureLayerRendererActivity symbols = next(settings, FeatureLayerRendererActivity.class);
        ((ListView) symbols.findViewById(R.id.lv_items_layer_renderer)).performItemClick(null, 0, 0);
        FeatureLayerRendererEditPolygon edit = next(symbols, FeatureLayerRendererEditPolygon.class);
        ((android.widget.Spinner) edit.findViewById(R.id.polygon_line_size)).setSelection(9); // "1.0"
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        edit.findViewById(R.id.isfill_ll).performClick();
        // The editor and then the symbol list are left by back presses, the way a user leaves
        // them, before the project is switched.
        back(edit);
        back(symbols);

        // another project, then this one again from the project list
        MapPropertyActivity list = Robolectric.buildActivity(MapPropertyActivity.class).setup().get();
        // Creating "other" makes it the open project, moving away from kept.
        ProjectScreensTest.createProject(list, "other");
        ProjectScreensTest.waitFor(() -> "other".equals(com.calvira.dradavo.common.AppSettings.getInstance().getMapKey()));
        // Reloading makes the list show the projects present now, including the new one.
        list.reloadProjectList();
        ListView projects = list.findViewById(R.id.showlistd_main_lv);
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            if ("kept".equals(((cn.dradavo.mapzone.bean.MapProjectBean) projects.getAdapter().getItem(i)).getProjectName())) {
                projects.performItemClick(projects.getAdapter().getView(i, null, projects), i, i);
            }
        }
        // The wait needs both the key and the loaded XB layer, since the layer is read right
        // after.
        ProjectScreensTest.waitFor(() -> "kept".equals(com.calvira.dradavo.common.AppSettings.getInstance().getMapKey())
                && cn.dradavo.mapzone.application.MapzoneApplication.getInstance().getGeoMap().getLayer("XB") != null);
        app.map.symbol.fill.SimplePolygonSymbol symbol = (app.map.symbol.fill.SimplePolygonSymbol) ((app.map.renderer.SymbolRenderer)
                cn.dradavo.mapzone.application.MapzoneApplication.getInstance().getGeoMap().getLayer("XB").getRenderer()).getDefaultRenderItem().getSymbol();
        assertEquals(1.0f, symbol.getLineWidth(), 1e-6);
        // Fill is false because the single click flips the fill of the new layer, so the new layer
        // must start filled.
        assertFalse(symbol.isFill());
    }

    /** An empty fixed value is refused with its message; the value then given is kept as the layer's one fill. */
    @Test
    public void aFixedValueAddedInTheAdvancedSettingsAutoFillIsKeptInTheLayersSettings() throws Exception {
        LayerSettingActivity settings = settingsOf("filled");
        ProjectScreensTest.clickText(settings, "高级设置");
        FeatureLayerAdvancedSetting_new advanced = next(settings, FeatureLayerAdvancedSetting_new.class);
        // The looper is idled before the rows are read, so the list is filled.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView rows = advanced.findViewById(R.id.lv_advanced_setting);
        // Row 2 is the auto-fill row and must read as not set before the test adds one.
        assertEquals("属性自动填写：未设置", rows.getAdapter().getItem(2));
        rows.performItemClick(null, 2, 2);
        AttributeAutoFillActivity fills = next(advanced, AttributeAutoFillActivity.class);
        fills.findViewById(R.id.fl_btn_add_attribute_auto_fill).performClick();
        AutoFillFieldValueActivity fill = next(fills, AutoFillFieldValueActivity.class);
        pick(fill.findViewById(R.id.sp_field_list_auto_fill_field), "树种");
        pick(fill.findViewById(R.id.sp_fill_type_auto_fill_field), "固定值");
        // the mistake: no value; the fill is refused and the editor stays
        fill.findMenuView("确定").performClick();
        // The exact toast text is checked, and the editor must stay open after it.
        assertEquals("保存失败！请填写固定值的值", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(fill.isFinishing());
        ((android.widget.EditText) fill.findViewById(R.id.et_field_value_auto_fill_const_fragment)).setText("油松");
        fill.findMenuView("确定").performClick();
        back(fills);

        // The config is loaded again, so the check reads what was stored rather than what is held
        // in memory.
        ConfigManager.getInstance().load();
        java.util.List<AutoFillBean> kept = ConfigManager.getInstance().getTableInfo("XB").getLayerFieldInfo().getAutoFillBeans();
        // Exactly one fill must be kept, so the refused attempt adds none.
        assertEquals(1, kept.size());
        assertEquals("油松", ((com.draderio.core.config.bean.FixedValueConfig) kept.get(0).getFillConfig()).getContent());
    }

    private static void pick(android.widget.Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Each entry whose text equals the label is selected, so with duplicates the last one
            // wins; with no match the selection stays as it was.
            if (label.equals(spinner.getAdapter().getItem(i).toString())) spinner.setSelection(i);
        }
        // Idling lets the selection callback run before the next step.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
