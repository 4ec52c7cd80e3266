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

import static org.junit.Assert.assertEquals;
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
        Home.open();
        ProjectScreensTest.projectWithLayer("styled", "XB");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerSettingActivity.class).putExtra("FeatureLayerName", "XB");
        LayerSettingActivity settings = Robolectric.buildActivity(LayerSettingActivity.class, intent).setup().get();

        ProjectScreensTest.clickText(settings, "分类符号");
        FeatureLayerRendererActivity symbols = Robolectric.buildActivity(FeatureLayerRendererActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView items = symbols.findViewById(R.id.lv_items_layer_renderer);
        items.performItemClick(null, 0, 0);
        Intent edit = Shadows.shadowOf(symbols).getNextStartedActivity();
        assertEquals(FeatureLayerRendererEditPolygon.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("ISDEF", false));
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
}
