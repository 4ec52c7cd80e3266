/*
 * Drives the coordinate parameter screen with Robolectric. The 更多 menu's first item opens an add
 * dialog, where the source spinner, the shift fields and the name are filled in before the sure
 * button is pressed. Each test resets the settings and converts one fixed point before and after
 * its changes, so a change in the converted X shows that a saved shift reached the conversions.
 * The first test checks that a save with no name is refused and which settings keys a good save
 * writes. The second adds two shifts and deletes the later one through its row menu.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.R;

/** GNSS parameters: a datum shift added on the screen is saved (refused with no name, the dialog keeping its values) and used by the coordinate conversions. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateParameterActivityTest {
    @Test
    public void savedDatumShiftIsKeptAndApplied() throws Exception {
        // The baseline point is converted after the settings reset and before any shift exists, so
        // the last assertion can tell whether a shift is applied.
        AppSettings settings = Screens.freshSettings();
        GeoPoint before = shifted();
        CoordinateParameterActivity screen = Robolectric.buildActivity(CoordinateParameterActivity.class).setup().visible().get();
        // Tapping 更多 opens a popup, and its list is read from the latest popup window; clicking
        // item 0 leads to the add dialog.
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(screen.findMenuView(""), "更多");
        ListView menu = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // Idling runs the work that the click posted, so the dialog exists by the time
        // ShadowDialog.getLatestDialog reads it.
        Home.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sp_source_coordinate)).setSelection(1);
        // Idling delivers the spinner selection before the shift fields are typed.
        Home.idle();
        ((EditText) dialog.findViewById(R.id.et_dx)).setText("100");
        ((EditText) dialog.findViewById(R.id.et_dy)).setText("-50");
        ((EditText) dialog.findViewById(R.id.et_dz)).setText("20");
        // saved with no name: refused, the dialog stays with what was typed
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        // The refusal shows as a toast. The dialog is still open and et_dx still reads 100, so the
        // typed values were kept.
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("100", ((EditText) dialog.findViewById(R.id.et_dx)).getText().toString());

        ((EditText) dialog.findViewById(R.id.et_name_coordinate)).setText("站点");
        // Once a name is set, the same sure button saves the shift and closes the dialog.
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        assertFalse(dialog.isShowing());
        // The saved entry is the text 54参数到80参数 joined to the name by a comma. It is stored both
        // as the current 54-80参数 value and under GPSCANSHUSETTINGNAME.
        assertEquals("54参数到80参数,站点", settings.getPreferenceString("54-80参数"));
        assertEquals("54参数到80参数,站点", settings.getPreference("GPSCANSHUSETTINGNAME", ""));
        // Converting the same point again must move X by more than 1e-7, which holds only if the
        // conversion now uses the saved shift.
        assertNotEquals(before.getX(), shifted().getX(), 1e-7);
    }

    @Test
    public void deletingASpareShiftKeepsTheOneInUse() throws Exception {
        AppSettings settings = Screens.freshSettings();
        GeoPoint before = shifted();
        CoordinateParameterActivity screen = Robolectric.buildActivity(CoordinateParameterActivity.class).setup().visible().get();
        // Two shifts are added in order: 站点 with dx 100, then 备用 with dx 5. inUse records the
        // conversion after both adds and is the reference for the last assertion.
        add(screen, "站点", "100");
        add(screen, "备用", "5");
        GeoPoint inUse = shifted();
        assertNotEquals(before.getX(), inUse.getX(), 1e-7);

        // the spare (second) row's menu → 删除 → sure
        ListView rows = screen.findViewById(R.id.lv_wusibalingcd_transformation);
        // Clicking a row of the list opens that row's menu in a popup.
        rows.getChildAt(1).performClick();
        Home.idle();
        ListView menu = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The delete entry is taken as the menu's last item, so its index follows however many
        // entries the menu holds.
        int delete = menu.getAdapter().getCount() - 1;
        menu.performItemClick(menu.getAdapter().getView(delete, null, menu), delete, delete);
        Home.idle();
        // Deleting asks for confirmation, which is given with the latest dialog's sure button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        Home.idle();

        // The deleted shift's own key reads back as the empty default. The current 54-80参数 value
        // and the converted X, to within 1e-9, stay as they were.
        assertEquals("", settings.getPreference("54参数到80参数,备用", ""));
        assertEquals("54参数到80参数,站点", settings.getPreferenceString("54-80参数"));
        assertEquals(inUse.getX(), shifted().getX(), 1e-9);
    }

    /** A 54→80 shift of dx added through the more menu under the name. */
    private static void add(CoordinateParameterActivity screen, String name, String dx) {
        // Follows the same path as the first test, except that the name is typed before the first
        // sure, so the save succeeds at once. Only dx is filled in; dy and dz keep what the dialog
        // shows.
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(screen.findMenuView(""), "更多");
        ListView menu = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Home.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sp_source_coordinate)).setSelection(1);
        Home.idle();
        ((EditText) dialog.findViewById(R.id.et_dx)).setText(dx);
        ((EditText) dialog.findViewById(R.id.et_name_coordinate)).setText(name);
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        // If the dialog were still showing, the save would have been refused.
        assertFalse(dialog.isShowing());
    }

    /** A Beijing 54 point in Xi'an 80. */
    private static GeoPoint shifted() {
        // out starts at 0, 0 in the target system, and transform writes the converted 116.4, 39.9
        // into it.
        GeoPoint out = new GeoPoint(CoordinateSystem.fromSrid(4610), 0, 0);
        CoordinateSystem.transform(new GeoPoint(CoordinateSystem.fromSrid(4214), 116.4, 39.9), out);
        return out;
    }
}
