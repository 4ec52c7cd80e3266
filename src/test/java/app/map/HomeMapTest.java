/*
 * Drives MainActivity end to end under Robolectric. A project with point, line and polygon layers
 * is built in the data folder and recorded as the last one, the home is started, and the dialog it
 * shows is closed through dialog_sure. The test then waits for the background load before checking
 * drawing, a finger drag, the zoom buttons and tap selection on the home's MapControl. The
 * controller field is shared with the @After method, which ends the activity so that each test
 * starts a fresh home. A second test checks MapViewport on its own.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.data.FeatureRecord;
import app.map.layer.FeatureLayerDrawTest;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/** The map home reopens the last project of the data folder: the home's MapControl draws its layers, a finger pans them, +/- zoom, a tap selects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest {
    /**
     * Kept in a field so that closeHome can end the activity even when an assertion fails midway;
     * it stays null in the viewport test, which builds no activity.
     */
    ActivityController<MainActivity> controller;

    /** The home leaves as the system ends it, so that the next home starts afresh. */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Where the PT layer's point feature lies; its screen position is followed through the drag.
     */
    static final GeoPoint PT = new GeoPoint(CoordinateSystem.fromSrid(4490), 113.49, 30.26);

    /**
     * Sends one single-pointer event that uses the current uptime as both down time and event
     * time. It then runs the main looper, so anything the map posted runs before the next event.
     */
    static void touch(MapControl map, int action, float x, float y) {
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLastProjectOpensInTheHomeMapWhichTouchAndButtonsMoveAndATapSelects() throws Exception {
        cn.dradavo.mapzone.activity.Home.prepare();
        File dir = new File(AppSettings.getInstance().getDataDir(), "p");
        dir.mkdirs();
        FeatureLayerDrawTest.openMap(new File(dir, "data.zdb").getPath());
        // Points the settings at the map document that openMap wrote beside data.zdb; the home
        // then opens it as the last project.
        AppSettings.getInstance().setXmlPath(new File(dir, "map.mzmap").getPath());

        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks dialog_sure on the dialog the home shows at start; the layer count is polled only
        // after this.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        MapControl map = home.getMapControl();
        // The project opens on its loading thread.
        for (int i = 0; i < 200 && map.getGeoMap().getLayers().size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, map.getGeoMap().getLayers().size());
        // The bitmap takes the view's own size, so the screen points from toScreenPoint fall
        // inside it.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        PointF s = map.toScreenPoint(PT);
        int point = bitmap.getPixel(Math.round(s.x), Math.round(s.y));
        assertTrue(Integer.toHexString(point), Color.red(point) > 200 && Color.green(point) < 60);

        // A finger drawn 60 pixels right moves the features with it.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        // Down at x 100, moves to 130 and 160, and up at 160 make a 60-pixel drag. The y stays at
        // 100, so the point must keep its y within a pixel.
        touch(map, MotionEvent.ACTION_MOVE, 130, 100);
        touch(map, MotionEvent.ACTION_MOVE, 160, 100);
        touch(map, MotionEvent.ACTION_UP, 160, 100);
        PointF after = map.toScreenPoint(PT);
        assertEquals(s.x + 60, after.x, 1);
        assertEquals(s.y, after.y, 1);

        double scale = map.getScale();
        // Zoom in halves the scale and zoom out brings it back, each checked to one part in a
        // million of the starting scale.
        home.findViewById(R.id.zoom_in_main_activity).performClick();
        assertEquals(scale / 2, map.getScale(), scale * 1e-6);
        home.findViewById(R.id.zoom_out_main_activity).performClick();
        assertEquals(scale, map.getScale(), scale * 1e-6);

        // A tap on the polygon selects it.
        PointF inside = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        // The point 113.505, 30.255 lies inside the PG square, which spans 113.50 to 113.51 east
        // and 30.25 to 30.26 north, so a down and up there can select only that feature.
        touch(map, MotionEvent.ACTION_DOWN, inside.x, inside.y);
        touch(map, MotionEvent.ACTION_UP, inside.x, inside.y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, map.getGeoMap().getSelectedFeatures().size());
        // The selected entry is unwrapped from FeatureRecord to its CheckErrorRecord, whose NAME
        // field openMap set to the layer name.
        assertEquals("PG", ((CheckErrorRecord) ((FeatureRecord) map.getGeoMap().getSelectedFeatures().get(0)).getRecord()).getValue("NAME"));
    }

    /** A viewport made at 150 dpi shows the scale it was given. */
    @Test
    public void aViewportMadeAtAnotherDpiKeepsItsScale() {
        // Built at 150 dpi rather than the 300 dpi the other map tests rely on, yet getScale must
        // still return the 50000 it was given.
        MapViewport viewport = new MapViewport(CoordinateSystem.fromSrid(4490), 400, 400, 50000, new PointF(), 150);
        assertEquals(50000, viewport.getScale(), 1e-6);
    }
}
