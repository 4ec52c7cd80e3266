package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The home's box select and the edit tools of its selection bar (reshape, merge, copy to, buffer)
 * on the project of MapHomeTest, with a second square east of the first in layer PG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapHomeEditToolsTest {
    static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);
    ActivityController<MainActivity> controller;
    MainActivity home;
    MapControl control;
    View screen;

    @Before
    public void openHome() throws Exception {
        controller = MapHomeTest.startHome(MapHomeEditToolsTest::eastSquare);
        home = controller.get();
        control = MapzoneApplication.getInstance().getMapControl();
        screen = home.getWindow().getDecorView();
    }

    /** A second square of layer PG, east of the first. */
    private static void eastSquare() {
        CheckErrorRecord east = new CheckErrorRecord("PG");
        east.setValue("NAME", "PG2");
        east.setGeometry(new Geometry2(CGCS2000, FeatureLayerDrawTest.square(113.51)));
        ConfigManager.getInstance().getTable("PG").getLayer().save(east);
    }

    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    private PointF at(double lon, double lat) {
        return control.toScreenPoint(new GeoPoint(CGCS2000, lon, lat));
    }

    /** A tap on the map, then one frame of the map, whose end tells the home of the selection. */
    private void tap(double lon, double lat) {
        MapHomeTest.tap(control, at(lon, lat));
        frame(control);
        MapHomeTest.idle();
    }

    /** Robolectric draws no frames: one frame of the map, as the screen would draw it. */
    static void frame(MapControl control) {
        control.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                control.getWidth(), control.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** A line drawn with the line toolbar from (lon, lat1) to (lon, lat2), then finished. */
    static void drawLine(View screen, MapControl control, double lon, double lat1, double lat2) {
        control.moveTo(lon, lat1);
        MapHomeTest.button(screen, "中心").performClick();
        control.moveTo(lon, lat2);
        MapHomeTest.button(screen, "中心").performClick();
        MapHomeTest.button(screen, "完成").performClick();
        MapHomeTest.idle();
    }

    private TableInfo pg() {
        return ConfigManager.getInstance().getTable("PG");
    }

    private Geometry2 shape(CheckErrorRecord row) {
        return (Geometry2) pg().getLayer().loadFeatureGeometry(row.getId());
    }

    /** The item of the selection bar's "more" menu. */
    private void more(String name) {
        MapHomeTest.button(screen, "更多").performClick();
        MapHomeTest.idle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.select_tools_view_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((cn.dradavo.mapzone.bean.DetailsMenusBean) grid.getAdapter().getItem(i)).getMenuName())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        MapHomeTest.idle();
    }

    private void sure() {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_sure_layer_choice_panel).performClick();
        MapHomeTest.idle();
    }

    /** The home's box select button, then a drag across the map between the two corners. */
    private void box(double lon1, double lat1, double lon2, double lat2) {
        frame(control);
        MapHomeTest.idle();
        MapHomeTest.button(screen, "框选").performClick();
        MapHomeTest.idle();
        MapHomeTest.drag(control, at(lon1, lat1), at(lon2, lat2));
        frame(control);
        MapHomeTest.idle();
    }

    /** A box dragged after the box select button selects the features in it; the bar's 清空 clears them. */
    @Test
    public void aBoxDraggedAfterTheBoxSelectButtonSelectsTheFeaturesInIt() {
        box(113.499, 30.249, 113.521, 30.2605);
        List<app.map.data.FeatureRecord> selected = control.getGeoMap().getSelectedFeatures();
        assertEquals(2, selected.size());
        for (app.map.data.FeatureRecord record : selected) {
            assertEquals("PG", record.getLayer().getLayerName());
        }
        MapHomeTest.button(screen, "清空").performClick();
        MapHomeTest.idle();
        assertEquals(0, control.getGeoMap().getSelectedFeatures().size());
    }

    @Test
    public void reshapeKeepsTheLargerPartOfTheSquareCutByTheDrawnLine() {
        tap(113.505, 30.255);
        MapHomeTest.button(screen, "修边").performClick();
        MapHomeTest.idle();
        drawLine(screen, control, 113.503, 30.245, 30.265);
        assertEquals(2, pg().query("*", "1=1").getCount());
        double total = 0;
        for (CheckErrorRecord row : pg().query("*", "1=1").getRecords()) {
            total += shape(row).toJts().getArea();
        }
        assertEquals(1.7e-4, total, 1e-7);
    }

    @Test
    public void mergeJoinsTheTwoSelectedSquaresIntoOne() {
        // one square tapped (the selection bar shows it), then both boxed
        tap(113.505, 30.255);
        box(113.499, 30.249, 113.521, 30.2605);
        // two features of an edit layer: the selection bar that shows offers merging them
        assertEquals("2", ((android.widget.TextView) home.findViewById(R.id.tv_select_count_select_toolbar)).getText().toString());
        org.junit.Assert.assertTrue(MapHomeTest.button(screen, "合并").isEnabled());
        MapHomeTest.button(screen, "合并").performClick();
        MapHomeTest.idle();
        sure();
        assertEquals(1, pg().query("*", "1=1").getCount());
        assertEquals(2e-4, shape(pg().query("*", "1=1").getRecords().get(0)).toJts().getArea(), 1e-7);
        // back at browsing as after 取消: a tap on the merged square selects it alone
        assertEquals(0, cn.dradavo.mapzone.mainpage.MainPageStateBiz.getInstance().getState());
        tap(113.515, 30.255);
        assertEquals("1", ((android.widget.TextView) home.findViewById(R.id.tv_select_count_select_toolbar)).getText().toString());
    }

    @Test
    public void copyToAddsTheSelectedSquareToTheChosenLayer() {
        tap(113.505, 30.255);
        more("复制到");
        sure();
        assertEquals(3, pg().query("*", "1=1").getCount());
        int copies = 0;
        for (CheckErrorRecord row : pg().query("*", "1=1").getRecords()) {
            if (shape(row).toJts().getEnvelopeInternal().getMinX() < 113.505) copies++;
        }
        assertEquals(2, copies);
    }

    @Test
    public void bufferOfThePointIsACircleOfTheTypedRadiusInTheChosenLayer() {
        tap(113.49, 30.26);
        more("生成缓冲区");
        ((EditText) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.et_distance_layer_choice_panel)).setText("100");
        sure();
        assertEquals(3, pg().query("*", "1=1").getCount());
        org.locationtech.jts.geom.Envelope circle = null;
        for (CheckErrorRecord row : pg().query("*", "1=1").getRecords()) {
            if (shape(row).toJts().getEnvelopeInternal().getMinX() < 113.495) circle = shape(row).toJts().getEnvelopeInternal();
        }
        // 200 m across on the CGCS2000 ellipsoid at 30.26 N: 96232 m a degree of longitude, 110857 of latitude
        assertEquals(200 / 96232.0, circle.getWidth(), 2e-6);
        assertEquals(200 / 110857.0, circle.getHeight(), 2e-6);
        assertEquals(113.49, circle.centre().x, 1e-6);
    }
}
