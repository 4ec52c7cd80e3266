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
        AppSettings settings = Screens.freshSettings();
        GeoPoint before = shifted();
        CoordinateParameterActivity screen = Robolectric.buildActivity(CoordinateParameterActivity.class).setup().visible().get();
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(screen.findMenuView(""), "更多");
        ListView menu = Home.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Home.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sp_source_coordinate)).setSelection(1);
        Home.idle();
        ((EditText) dialog.findViewById(R.id.et_dx)).setText("100");
        ((EditText) dialog.findViewById(R.id.et_dy)).setText("-50");
        ((EditText) dialog.findViewById(R.id.et_dz)).setText("20");
        // saved with no name: refused, the dialog stays with what was typed
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("100", ((EditText) dialog.findViewById(R.id.et_dx)).getText().toString());

        ((EditText) dialog.findViewById(R.id.et_name_coordinate)).setText("站点");
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();
        assertFalse(dialog.isShowing());
        assertEquals("54参数到80参数,站点", settings.getPreferenceString("54-80参数"));
        assertEquals("54参数到80参数,站点", settings.getPreference("GPSCANSHUSETTINGNAME", ""));
        assertNotEquals(before.getX(), shifted().getX(), 1e-7);
    }

    /** A Beijing 54 point in Xi'an 80. */
    private static GeoPoint shifted() {
        GeoPoint out = new GeoPoint(CoordinateSystem.fromSrid(4610), 0, 0);
        CoordinateSystem.transform(new GeoPoint(CoordinateSystem.fromSrid(4214), 116.4, 39.9), out);
        return out;
    }
}
