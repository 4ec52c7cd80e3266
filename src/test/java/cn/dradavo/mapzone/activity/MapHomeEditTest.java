/*
 * Tests the selected polygon's operations on the map home. Setup starts the project as MapHomeTest
 * does with the quick panel turned on, taps inside the one PG square, and draws a frame so the
 * bottom bar offers 分割. The tests then split the square with a drawn line, read the quick panel's
 * area and open the layer panel, and delete the feature and undo and redo it while the layer is
 * locked and then unlocked. Teardown turns the panel setting off again, so later tests start
 * without it.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.GeoMap;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/** The operations bar of the map home on the polygon of a project opened as in MapHomeTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapHomeEditTest {
    ActivityController<MainActivity> controller;
    MainActivity home;
    MapControl control;

    @Before
    public void openHome() throws Exception {
        // startHome runs this after the project is made and before the activity is built, so the
        // home already sees the setting when it starts.
        controller = MapHomeTest.startHome(() -> {
            // the I-key quick panel, which the patrol home turns on
            AppSettings.getInstance().setBoolean("identify_is_open", true);
        });
        home = controller.get();
        control = MapzoneApplication.getInstance().getMapControl();
        // the square of layer PG is tapped and selected
        PointF inside = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        // Both events share one down time and are 50 ms apart at the same point, so the map reads
        // them as a tap and not a drag.
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, inside.x, inside.y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, inside.x, inside.y, 0));
        // idle lets the main looper run for 20 rounds of 200 ms, so the selection's posted work is
        // done before the count is checked.
        MapHomeTest.idle();
        assertEquals(1, control.getGeoMap().getSelectedFeatures().size());
        // the map's next frame tells the home, whose bottom bar then shows the selection's operations
        MapHomeEditToolsTest.frame(control);
        MapHomeTest.idle();
        // button returns null when no ToolButton has that text, so a missing button fails here
        // with a NullPointerException, not an assertion.
        assertEquals(View.VISIBLE, MapHomeTest.button(home.getWindow().getDecorView(), "分割").getVisibility());
    }

    @After
    public void closeHome() {
        AppSettings.getInstance().setBoolean("identify_is_open", false);
        // Ending the activity's life stops its listeners before the next test builds a new home.
        controller.pause().stop().destroy();
    }

    @Test
    public void aLineDrawnAcrossTheSelectedPolygonSplitsItIntoTwo() {
        View screen = home.getWindow().getDecorView();
        MapHomeTest.button(screen, "分割").performClick();
        MapHomeTest.idle();
        // The line runs north from 30.245 to 30.265 at longitude 113.505, which is inside the
        // square, so it crosses the square from one side to the other.
        MapHomeEditToolsTest.drawLine(screen, control, 113.505, 30.245, 30.265);
        TableInfo table = ConfigManager.getInstance().getTable("PG");
        // The one square is replaced by its two parts, so the table holds 2 rows.
        assertEquals(2, table.query("*", "1=1").getCount());
        double area = 0;
        for (CheckErrorRecord row : table.query("*", "1=1").getRecords()) {
            // JTS takes the lon/lat coordinates as plane coordinates, so areas are in square
            // degrees: half of a 0.01 by 0.01 square is 5e-5.
            double part = ((Geometry2) table.getLayer().loadFeatureGeometry(row.getId())).toJts().getArea();
            assertEquals(5e-5, part, 1e-7);
            area += part;
        }
        // The parts add back to 1e-4, so the cut loses no area.
        assertEquals(1e-4, area, 1e-7);
    }

    @Test
    public void theQuickPanelShowsTheTappedPolygonsAreaInSquareMetres() {
        android.widget.TextView area = home.findViewById(R.id.identfy_area);
        assertEquals("PG", ((android.widget.TextView) home.findViewById(R.id.identfy_title)).getText().toString());
        // The unit is checked first, so the figure parsed below is in square metres.
        assertEquals(true, area.getText().toString().endsWith("平方米"));
        // 0.01 degree square at latitude 30.25: about 962 m by 1109 m
        assertEquals(1.066e6, Double.parseDouble(area.getText().toString().replaceAll("[^0-9.]", "")), 1e4);
        // beside the panel, 图层 opens the shortcut layer panel
        com.zallabex.zmnmodule.activity.XhLoginActivityTest.tap(home.findViewById(R.id.kuaijietuceng), "图层");
        assertEquals(true, org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.kjtc_layer_drag_listview).isShown());
    }

    /** The lock state the project's table settings give the layer. */
    static void lock(TableInfo table, String state) throws Exception {
        // This reflection changes the table config's own JSON object in place; the undo calls
        // below pick up the new lock state without the project being reopened.
        java.lang.reflect.Field json = table.getTableConfig().getClass().getDeclaredField("json");
        json.setAccessible(true);
        ((org.json.JSONObject) json.get(table.getTableConfig())).put("lockState", state);
    }

    @Test
    public void undoAfterADeleteBringsTheFeatureBackUnlessItsLayerIsLocked() throws Exception {
        MapHomeTest.tap(home.findViewById(R.id.btn_delete_main_activity));
        MapHomeTest.idle();
        // The delete asks first; dialog_sure confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapHomeTest.idle();
        TableInfo table = ConfigManager.getInstance().getTable("PG");
        // At 0 rows, the project's single PG row is gone.
        assertEquals(0, table.query("*", "1=1").getCount());

        // the home's undo button opens the edit tools page (state 6): undo, asked first
        MapHomeTest.tap(home.findViewById(R.id.btn_edit_tool_main_activity));
        MapHomeTest.idle();
        // With lockState "1" the undo below is refused, and the count stays 0.
        lock(table, "1");
        MapHomeTest.tap(home.findViewById(R.id.btn_undo_edit_tool_fragment));
        MapHomeTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapHomeTest.idle();
        assertEquals(0, table.query("*", "1=1").getCount());

        // With lockState "0" the same undo works, and the row comes back with its full 1e-4 area.
        lock(table, "0");
        MapHomeTest.tap(home.findViewById(R.id.btn_undo_edit_tool_fragment));
        MapHomeTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapHomeTest.idle();
        assertEquals(1, table.query("*", "1=1").getCount());
        CheckErrorRecord back = table.query("*", "1=1").getRecords().get(0);
        assertEquals(1e-4, ((Geometry2) table.getLayer().loadFeatureGeometry(back.getId())).toJts().getArea(), 1e-7);
        // at once, with no zoom: a tap on it selects it again
        MapHomeTest.tap(control, control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255)));
        // The restored row can be selected with no redraw or zoom in between.
        assertEquals(1, control.getGeoMap().getSelectedFeatures().size());

        // redo deletes the row the undo put back, at once; undo again brings it back
        MapHomeTest.tap(home.findViewById(R.id.btn_redo_edit_tool_fragment));
        MapHomeTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapHomeTest.idle();
        // The redo removes the row at once, without waiting for a redraw.
        assertEquals(0, table.query("*", "1=1").getCount());
        // a tap would deselect it were it still drawn, the next select it again
        PointF place = control.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        MapHomeTest.tap(control, place);
        MapHomeTest.tap(control, place);
        assertEquals(0, control.getGeoMap().getSelectedFeatures().size());
        MapHomeTest.tap(home.findViewById(R.id.btn_undo_edit_tool_fragment));
        MapHomeTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapHomeTest.idle();
        // Undo after redo restores the single row again.
        assertEquals(1, table.query("*", "1=1").getCount());
    }
}
