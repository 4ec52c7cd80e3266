/*
 * Drives the demo form from its main screen and checks its cells and the number panel. The static
 * helpers open the form, lay out its cells and release the camera and recorder listeners the form
 * leaves registered, and other tests reuse them. One test types out-of-range and valid counts,
 * checks the required-field dialog and picks a name from a quick-entry list. The other types keys
 * into a bare field through NumberPanel.
 */
package com.lorvetec.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.dialog.NumberPanel;
import com.lorvetec.common.formview.view.MzFormView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

    /**
     * Walks the view tree depth-first, appending the text of each TextView followed by "|", so
     * sibling labels appear in screen order.
     */
    private static void collectTexts(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @After
    public void tearDown() {
        // Runs after each test so the demo form's listeners do not outlive it.
        releaseDemoForm();
    }

    /**
     * The demo form stays open after its test: its 附件 cell, whose form id has no provider, stays
     * the camera's listener and the recorder's "adjunct" callback unless released.
     */
    public static void releaseDemoForm() {
        CameraUtil.getInstance().clearListener();
        CallbackRegistry.getInstance().getCallbacks().remove("adjunct");
    }

    /** The demo form as its main screen's button opens it, with the permissions it asks for granted. */
    public static FormActivity demoForm() throws Exception {
        Screens.freshSettings();
        // Granted before the form opens, so it does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        NewFormMainActivity home = Robolectric.buildActivity(NewFormMainActivity.class).setup().get();
        home.findViewById(R.id.btn_form_main_activity).performClick();
        // The button starts FormActivity; the captured intent is replayed so the form gets the
        // same extras.
        Intent intent = Screens.nextStarted(home);
        assertNotNull(intent);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** The form's cells, laid out on a tall screen. */
    public static RecyclerView cells(FormActivity form) {
        // Measuring at 480 by 4000 pixels gives the RecyclerView room to bind every cell, so
        // getChildAt can reach them all.
        RecyclerView list = form.findViewById(R.id.fv_form_view_form_activity).findViewById(R.id.ls_recycler_view_form_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        return list;
    }

    @Test
    public void demoFormShowsEachCellAndTheNumberPanelKeepsToTheRange() throws Exception {
        FormActivity form = demoForm();
        MzFormView view = form.findViewById(R.id.fv_form_view_form_activity);
        RecyclerView list = cells(form);
        StringBuilder texts = new StringBuilder();
        collectTexts(list, texts);
        // All 14 cells fit in the tall layout.
        assertEquals(14, list.getChildCount());
        assertTrue(texts.toString(), texts.indexOf("是否复查|未审核|") >= 0);

        // 株数 takes 0 to 100: 150 is refused with the rule's message, 80 is saved to the record
        list.getChildAt(2).findViewById(R.id.ll_content_cell_view_layout).performClick();
        // Child 2 is the 株数 cell; clicking it opens the NumberPanel as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        NumberPanel panel = (NumberPanel) ShadowDialog.getLatestDialog();
        press(panel, "1", "5", "0", "完成");
        String refused = String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(refused, refused.endsWith("不可保存当前值，请重新输入！"));
        // The refused 150 leaves the count value empty.
        assertEquals("", form.refreshMenu().getValue("count"));
        // 清除 clears the typed 150 before 80 is entered; the panel stays the same dialog.
        press(panel, "清除", "8", "0", "完成");
        assertEquals("80", form.refreshMenu().getValue("count"));
        // The form is still invalid because 调查人 is required and empty, and the check shows a
        // dialog naming it.
        assertFalse(view.isValid());
        StringBuilder required = new StringBuilder();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), required);
        assertTrue(required.toString(), required.indexOf("调查人") >= 0);

        // 调查人: its quick-entry list holds the form's names; a tap picks one
        list.getChildAt(0).findViewById(R.id.im_value_icon_cell_view).performClick();
        // Child 0 is the 调查人 cell; its value icon opens the quick-entry list and the tap picks its
        // second entry.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView names = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list_view_multiple_choice_panel);
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(names.getChildAt(1), "高大山");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("高大山", form.refreshMenu().getValue("name"));
    }

    @Test
    public void numberPanelTypesIntoTheFieldItIsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        // The panel is given the EditText directly, so keys write into it with no form around it.
        NumberPanel panel = new NumberPanel(activity, "株数", "", field);
        panel.show();
        shadowOf(Looper.getMainLooper()).idle();
        press(panel, "4", "2");
        assertEquals("42", field.getText().toString());
    }

    /**
     * Measures the pad so its key views exist, then clicks each key whose tag equals the label. A
     * label with no matching key is skipped silently.
     */
    private static void press(NumberPanel panel, String... keys) {
        RecyclerView pad = panel.findViewById(R.id.rv_recycler_view_number_panel);
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        for (String key : keys) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                if (key.equals(pad.getChildAt(i).getTag())) {
                    pad.getChildAt(i).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                }
            }
        }
    }
}
