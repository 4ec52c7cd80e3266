/*
 * Opens the auto-fill editor for layer PT twice. For a new fill, picking 名称 and 固定值, typing A1 and
 * pressing 确定 must store one fill with field NAME, type 2 and a FixedValueConfig holding A1. For a
 * saved fixed-value fill passed in with its position, the screen shows A1, and after A2 is typed a
 * back press keeps the screen open behind a save question.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.Screens;
import com.zallabex.zmnmodule.activity.XhLoginActivityTest;
import com.draderio.core.config.bean.FixedValueConfig;
import com.draderio.core.data.autofill.AutoFillContent;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.data.core.bean.AutoFillBean;

import java.util.List;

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

/** Attribute auto-fill: a field given a fixed value is kept in the layer's settings. */
@RunWith(RobolectricTestRunner.class)
public class AutoFillFieldValueActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFixedValueFillIsSavedForTheField() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // The screen is built after a bare map control is installed on the application.
        MapzoneApplication.getInstance().setMapControl(new MapControl(RuntimeEnvironment.getApplication()));

        Intent start = new Intent().putExtra("layerName", "PT");
        start.setClassName("cn.dradavo.mapzone", AutoFillFieldValueActivity.class.getName());
        AutoFillFieldValueActivity activity = Robolectric.buildActivity(AutoFillFieldValueActivity.class, start).setup().get();
        // Spinner items are matched by their text: the field's alias 名称, which is saved as NAME.
        pick(activity.findViewById(R.id.sp_field_list_auto_fill_field), "名称");
        pick(activity.findViewById(R.id.sp_fill_type_auto_fill_field), "固定值");
        ((EditText) activity.findViewById(R.id.et_field_value_auto_fill_const_fragment)).setText("A1");
        activity.findMenuView("确定").performClick();
        // Idled so the save finishes before the layer settings are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<AutoFillBean> fills = ConfigManager.getInstance().getTableInfo("PT").getLayerFieldInfo().getAutoFillBeans();
        assertEquals(1, fills.size());
        assertEquals("NAME", fills.get(0).getFieldName());
        // Type 2 is what the 固定值 choice is saved as.
        assertEquals(2, fills.get(0).getFillType());
        assertEquals("A1", ((FixedValueConfig) fills.get(0).getFillConfig()).getValue());
    }

    @Test
    public void aTypedChangeToASavedFixedValueAsksToSaveOnBack() throws Exception {
        Screens.freshSettings();
        WorkspaceImplTest.openProject(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        MapzoneApplication.getInstance().setMapControl(new MapControl(RuntimeEnvironment.getApplication()));
        // The saved fill carries an AutoFillContent holding A1 as its config; passed with position
        // 0, the screen opens on it and shows A1.
        AutoFillBean saved = new AutoFillBean();
        saved.setFieldName("NAME");
        saved.setFillType(2);
        AutoFillContent value = new AutoFillContent();
        value.setContent("A1");
        saved.setFillConfig(value);

        Intent start = new Intent().putExtra("layerName", "PT").putExtra("position", 0).putExtra("fillBean", saved);
        start.setClassName("cn.dradavo.mapzone", AutoFillFieldValueActivity.class.getName());
        AutoFillFieldValueActivity activity = Robolectric.buildActivity(AutoFillFieldValueActivity.class, start).setup().get();
        EditText input = activity.findViewById(R.id.et_field_value_auto_fill_const_fragment);
        assertEquals("A1", input.getText().toString());
        input.setText("A2");
        // Only the key-down of back is sent, and the screen already reacts to it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // The edited value keeps the screen from finishing and brings up 是否保存当前修改的内容？ instead.
        assertFalse(activity.isFinishing());
        assertTrue(XhLoginActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否保存当前修改的内容？"));
    }

    /**
     * Selects the last item whose text equals the label, then idles so the spinner's posted
     * selection callback runs before the next step; with no match, nothing changes.
     */
    private static void pick(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
