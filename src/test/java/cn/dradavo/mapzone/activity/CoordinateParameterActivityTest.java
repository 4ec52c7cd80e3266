package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.R;

/** GNSS parameters: a datum shift added on the screen is saved and used by the coordinate conversions. */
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
        ((EditText) dialog.findViewById(R.id.et_name_coordinate)).setText("站点");
        ((EditText) dialog.findViewById(R.id.et_dx)).setText("100");
        ((EditText) dialog.findViewById(R.id.et_dy)).setText("-50");
        ((EditText) dialog.findViewById(R.id.et_dz)).setText("20");
        dialog.findViewById(R.id.dialog_sure).performClick();
        Home.idle();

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
