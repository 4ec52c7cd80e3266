package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.draderio.core.data.table.ConfigManager;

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

/** The layer's field list: a field added through its menu, then moved to the top in the bulk order and saved. */
@RunWith(RobolectricTestRunner.class)
public class LayerFieldActivityTest {

    @After
    public void tearDown() {
        new ProjectScreensTest().tearDown();
    }

    /** The screen's "more" menu entry at the position. */
    private static void menu(LayerFieldActivity screen, int position) {
        ((ViewGroup) screen.findViewById(R.id.menu_bar_activity_base)).getChildAt(0).performClick();
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
    }

    @Test
    public void aFieldMovedToTheTopIsSavedFirstInTheFieldTable() throws Exception {
        Home.open();
        ProjectScreensTest.projectWithLayer("ordered", "OD");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerFieldActivity.class)
                .putExtra("TableName", "OD").putExtra("FeatureLayerName", "OD");
        ActivityController<LayerFieldActivity> controller = Robolectric.buildActivity(LayerFieldActivity.class, intent).setup();
        LayerFieldActivity screen = controller.get();

        menu(screen, 0); // 添加字段
        StructFieldActivity field = Robolectric.buildActivity(StructFieldActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) field.findViewById(R.id.templayer_feildname)).setText("AGE");
        ((EditText) field.findViewById(R.id.templayer_feildalias)).setText("龄级");
        ProjectScreensTest.clickText(field, "确定");
        controller.pause().resume();
        assertEquals("AGE", screen.fields.get(1).fieldName);

        menu(screen, 1); // 字段排序
        ListView list = screen.findViewById(R.id.lv_layer_field);
        Home.find(list.getAdapter().getView(1, null, list), android.widget.CheckBox.class).performClick();
        screen.findViewById(R.id.bulkorder_zhiding).performClick();
        screen.findViewById(R.id.bulkorder_save).performClick();

        assertEquals("AGE", screen.fields.get(0).fieldName);
        assertEquals("AGE", ConfigManager.getInstance().getTable("OD").getStructure().getFieldList().get(0).fieldName);
    }
}
