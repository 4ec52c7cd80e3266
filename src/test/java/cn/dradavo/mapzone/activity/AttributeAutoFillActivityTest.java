/*
 * Seeds PT's layer settings with one auto-fill of field AREA and type 2, then opens the auto-fill
 * list for that table and checks the row shows the alias 面积. It then deletes the fill through the
 * confirmation dialog and checks that both the list and the settings are empty.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.Screens;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.data.core.bean.AutoFillBean;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import workspace.mapzone.WorkspaceImplTest;

/** The layer's auto-fill list: each fill shows its field's alias, and a confirmed delete removes it. */
@RunWith(RobolectricTestRunner.class)
public class AttributeAutoFillActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsTheFillsAndDeletesAConfirmedOne() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // A bare map control is installed on the application before the screen is built.
        MapzoneApplication.getInstance().setMapControl(new MapControl(RuntimeEnvironment.getApplication()));
        // The test keeps this settings object so it can check afterwards that the delete reached
        // it.
        LayerFieldInfo settings = ConfigManager.getInstance().getTableInfo("PT").getLayerFieldInfo();
        AutoFillBean fill = new AutoFillBean();
        fill.setFieldName("AREA");
        fill.setFillType(2);
        settings.addAutoFillBean(fill);

        // Passes layerName 样点 and TableName PT; the fill above was added under PT.
        Intent start = new Intent().putExtra("layerName", "样点").putExtra("TableName", "PT");
        start.setClassName("cn.dradavo.mapzone", AttributeAutoFillActivity.class.getName());
        AttributeAutoFillActivity activity = Robolectric.buildActivity(AttributeAutoFillActivity.class, start).setup().get();
        ListView list = activity.findViewById(R.id.lv_attribute_auto_fill_activity);
        assertEquals(1, list.getAdapter().getCount());
        // The row view is taken straight from the adapter, so its delete control is clicked
        // without a laid-out list.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("面积", ((TextView) row.findViewById(R.id.tv_field_attribute_fill)).getText().toString());

        row.findViewById(R.id.tv_delete_attribute_fill).performClick();
        // Each idle first lets the dialog appear, then lets the confirmed delete finish.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // The delete changes the same LayerFieldInfo held above, not only the adapter.
        assertEquals(0, settings.getAutoFillBeans().size());
    }
}
