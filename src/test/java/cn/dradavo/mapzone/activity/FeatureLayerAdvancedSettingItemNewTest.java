/*
 * Opens the summary editor for layer PG with an empty value, finds the NAME row in its field list
 * and clicks that row's value button, then confirms. After that the NAME row must be selected, the
 * sent list must hold just [NAME], and the screen must be finishing.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;

/** The summary editor: a field's value button puts "[field]" in the text, and confirm sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapzoneApplication.class)
public class FeatureLayerAdvancedSettingItemNewTest {

    @Test
    public void aFieldPutInTheSummaryIsSelectedAndSentOnConfirm() throws Exception {
        // The helper is handed a mapper that turns each intent sent back into its
        // INTENTLAYERADVANCESEVALUE extra. The list it returns is read after confirm.
        List<String> sent = AreaOrLengthFieldSettingActivityTest.mapAndSent(Files.createTempDirectory("p") + "/data.zdb", "custorm_setting",
                intent -> List.of(intent.getStringExtra("INTENTLAYERADVANCESEVALUE")));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureLayerAdvancedSettingItem_new.class)
                .putExtra("FeatureLayerName", "PG").putExtra("TableName", "PG")
                .putExtra("INTENTLAYERADVANCESEISEDIT", true).putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义")
                .putExtra("INTENTLAYERADVANCESEVALUE", "");
        FeatureLayerAdvancedSettingItem_new activity = Robolectric.buildActivity(FeatureLayerAdvancedSettingItem_new.class, intent).setup().get();

        ListView fields = activity.findViewById(R.id.fieldlistview);
        // The scan has no upper bound, so it relies on PG having a NAME field.
        int row = 0;
        while (!"NAME".equals(((AdvancedSettingBean) fields.getAdapter().getItem(row)).getFieldName())) {
            row++;
        }
        // The row view is built fresh from the adapter, and the click goes to that view's
        // custom_value button.
        fields.getAdapter().getView(row, null, fields).findViewById(R.id.custom_value).performClick();
        activity.findMenuView("确定").performClick();
        // Idling runs the work that confirm posted before the sent list and the finishing state
        // are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((AdvancedSettingBean) fields.getAdapter().getItem(row)).isSelect());
        assertEquals(List.of("[NAME]"), sent);
        assertTrue(activity.isFinishing());
    }
}
