/*
 * Drives SketchTool as the map's current overlay. It covers a polygon made from touch taps with
 * undo and finish, line points from a simulated GPS stream, refusal of a self-crossing ring, a
 * split of the PG square, and the static length and area measures. Results arrive as SketchEvent
 * posts on the default EventBus, which the test records in events. As the assertions read them,
 * type 2 carries the finished geometry and type 4 an error. setUp registers the subscriber before
 * the map and tool are made, and tearDown removes it.
 */
package app.sketch.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;
import com.lorvetec.api.geometry.mzPolygon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import app.map.geometry.projection.ZoneType;
import app.map.layer.FeatureLayer;
import app.map.layer.FeatureLayerDrawTest;
import app.map.layer.MapLayer;
import geo.map.core.engine.api.model.event.SketchEvent;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.GpsLocationHandler;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

@RunWith(RobolectricTestRunner.class)
public class SketchToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);
    /**
     * Every SketchEvent posted while this instance is registered, in posting order; last searches
     * it from the end.
     */
    final List<SketchEvent> events = new ArrayList<>();
    MapControl map;
    SketchTool tool;

    @Subscribe
    public void onSketchEvent(SketchEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        AppSettings.initInstance(RuntimeEnvironment.getApplication());
        map = FeatureLayerDrawTest.openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // Made with the name "sketch" and an empty second argument, then set as the map's current
        // overlay, which is how the taps below reach it.
        tool = new SketchTool("sketch", "");
        map.setCurrentOverlay(tool);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds a FeatureLayer that openMap added, by name; a missing name fails the test with that
     * name.
     */
    private FeatureLayer layer(String name) {
        for (MapLayer l : map.getGeoMap().getLayers()) {
            if (l instanceof FeatureLayer && name.equals(((FeatureLayer) l).getLayerName())) return (FeatureLayer) l;
        }
        throw new AssertionError(name);
    }

    /**
     * Sends down and up 50 ms apart at the same spot, then runs 400 ms of main-looper time so that
     * delayed tap handling finishes before the next tap.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Returns the most recent event of the given type and throws if none was posted.
     */
    private SketchEvent last(int type) {
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).type == type) return events.get(i);
        throw new AssertionError("no event " + type);
    }

    /**
     * Takes longitude, latitude pairs in the test's CGCS2000; an odd count throws on the last
     * index.
     */
    private static List<GeoPoint> points(double... lonLat) {
        List<GeoPoint> out = new ArrayList<>();
        for (int i = 0; i < lonLat.length; i += 2) out.add(new GeoPoint(CGCS2000, lonLat[i], lonLat[i + 1]));
        return out;
    }

    @Test
    public void polygonSketchedByTouchEndsInAFeatureWithThosePointsAndUndoRemovesTheLast() {
        tool.startNewLayer(layer("PG"));
        // In CommandTouchPoint mode each tap adds one map point, as the count of 3 after three
        // taps shows.
        tool.handleCommand("CommandTouchPoint");
        tap(100, 100);
        tap(300, 100);
        tap(300, 300);
        assertEquals(3, tool.getPoints().size());
        tap(150, 250);
        // Undo drops the fourth tap at 150, 250. The first three taps remain, with the third still
        // at the map point of 300, 300.
        tool.handleCommand("CommandSketchUndo");
        assertEquals(3, tool.getPoints().size());
        GeoPoint third = map.toMapPoint(new PointF(300, 300));
        assertEquals(third.getX(), tool.getPoints().get(2).getX(), 1e-9);

        // Finish posts type 2 with the polygon. Its JTS ring holds the three taps in order plus a
        // closing point, four coordinates in all, and the tool's point list is emptied.
        tool.handleCommand("CommandSketchFinish");
        Geometry2 made = last(2).getData().getGeometry();
        assertTrue(made instanceof PolygonFeature);
        Coordinate[] ring = made.toJts().getCoordinates();
        float[][] taps = {{100, 100}, {300, 100}, {300, 300}};
        for (int i = 0; i < 3; i++) {
            GeoPoint expected = map.toMapPoint(new PointF(taps[i][0], taps[i][1]));
            assertEquals(expected.getX(), ring[i].x, 1e-9);
            assertEquals(expected.getY(), ring[i].y, 1e-9);
        }
        assertEquals(4, ring.length);
        assertTrue(tool.getPoints().isEmpty());
    }

    /**
     * A fix stamped now, with an elapsed-realtime time and 3 m accuracy, delivered below through
     * the LocationManager shadow.
     */
    private static android.location.Location fix(double lon, double lat) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setAccuracy(3);
        return l;
    }

    @Test
    public void gpsStreamAddsFixesThatMovedFarEnoughAsLinePoints() throws Exception {
        // The permission is granted before the stream command is sent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        tool.startNewLayer(layer("LN"));
        tool.handleCommand("CommandGPSStreamPoint");
        Shadows.shadowOf(lm).simulateLocation(fix(113.50, 30.25));
        // Each fix is followed by a short real sleep and two seconds of looper time before the
        // next fix.
        Thread.sleep(150);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // One metre away: under the 3 m distance threshold.
        Shadows.shadowOf(lm).simulateLocation(fix(113.50001, 30.25));
        Thread.sleep(150);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Worked: 0.0005 degree east at 30.25 N is about 48 m, which is past the 3 m threshold.
        // This fix therefore becomes the second point, while the one-metre fix was dropped.
        Shadows.shadowOf(lm).simulateLocation(fix(113.5005, 30.25));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tool.getPoints().size());
        assertEquals(113.5005, tool.getPoints().get(1).getX(), 1e-9);
        assertEquals(30.25, tool.getPoints().get(1).getY(), 1e-9);
    }

    @Test
    public void theGpsHandlerOfAClosedMapScreenTakesNoMoreFixes() {
        org.robolectric.android.controller.ActivityController<android.app.Activity> screen =
                Robolectric.buildActivity(android.app.Activity.class).setup();
        screen.get().setContentView(map);
        // The handler is made for the map shown in an activity that is then destroyed. A fix
        // delivered afterwards through GpsHelper must leave the handler without a location.
        GpsLocationHandler handler = new GpsLocationHandler(map);
        screen.pause().stop().destroy();
        GpsHelper.getInstance(RuntimeEnvironment.getApplication()).onLocationChanged(fix(113.50, 30.25));
        assertFalse(handler.hasLocation());
    }

    @Test
    public void aSelfCrossingPolygonIsRefusedWithAnErrorAndItsPointsKept() {
        tool.startNewLayer(layer("PG"));
        // The four corners come in bowtie order (south-west, north-east, south-east, north-west),
        // so the first and third edges cross.
        tool.addPoints(points(113.50, 30.25, 113.51, 30.26, 113.51, 30.25, 113.50, 30.26));
        tool.handleCommand("CommandSketchFinish");
        assertEquals(SketchErrorType.SketchInvalidGeometry, last(4).getErrorType());
        assertEquals(4, tool.getPoints().size());
        // No type 2 event was posted, so no geometry was produced, and all four points stay in the
        // tool.
        for (SketchEvent e : events) assertTrue(e.type != 2);
    }

    @Test
    public void lengthAndAreaAreMeasuredOnTheEllipsoidThroughTheThreeDegreeZone() {
        // 0.01 degree along the parallel of 30 N is 964.86 m on the CGCS2000 ellipsoid.
        assertEquals(964.86, SketchTool.computeLength(points(114.0, 30.0, 114.01, 30.0), false), 0.5);
        List<GeoPoint> square = points(114.0, 30.0, 114.01, 30.0, 114.01, 30.01, 114.0, 30.01);
        // Worked: 964.86 m by 1108.52 m gives about 1,069,567 m², inside the 1,100 m² allowed
        // around 1,069,532. With closing set to true, the length counts all four sides.
        assertEquals(1069532, SketchTool.computeArea(square), 1100);
        assertEquals(2 * 964.86 + 2 * 1108.52, SketchTool.computeLength(square, true), 2);
        // Two points enclose no area, so the result is exactly 0.
        assertEquals(0, SketchTool.computeArea(points(114.0, 30.0, 114.01, 30.0)), 0);
    }

    @Test
    public void aPointInAThreeDegreeZoneProjectsAndUnprojects() {
        CoordinateSystem zone = CoordinateSystem.createZoned(114.0, 30.0, ZoneType.ZoneType3, true);
        // The map is switched to the zone centred on 114 E and its centre is set at 114 E, 30 N in
        // CGCS2000 degrees, so getCenterPoint returns that spot in zone metres.
        map.getGeoMap().setCoordinateSystem(zone);
        map.getViewport().setCenter(new GeoPoint(CGCS2000, 114.0, 30.0));
        GeoPoint center = map.getCenterPoint();
        // On the central meridian the easting is 38 million plus 500000, which is the zone number
        // 38 in front of the centre's 500,000 m. The northing is checked to 5 cm.
        assertEquals(38500000, center.getX(), 0.01);
        assertEquals(3320113.40, center.getY(), 0.05);
        GeoPoint back = new GeoPoint(CGCS2000, 0, 0);
        CoordinateSystem.transform(new GeoPoint(zone, center.getX() + 1000, center.getY()), back);
        // Worked: 1000 m east along 30 N is 1000 / 96486.28 ≈ 0.01036 degree, the same metres per
        // degree as the 964.86 m per 0.01 degree above.
        assertEquals(114.0 + 1000 / 96486.28, back.getX(), 1e-6);
    }

    @Test
    public void splitOfAPolygonByALineGivesTwoPolygonsOfTheSameTotalArea() {
        mzPolygon square = FeatureLayerDrawTest.square(113.50);
        CheckErrorRecord record = new CheckErrorRecord("PG");
        record.setGeometry(new PolygonFeature(CGCS2000, square));
        // The record's geometry is the PG square. The split line runs from 30.24, south of the
        // square, to 30.27, north of it, so it crosses the square once.
        assertTrue(tool.startSplit(record));
        tool.addPoints(points(113.505, 30.24, 113.507, 30.27));
        tool.handleCommand("CommandSketchFinish");
        List<Geometry2> parts = last(2).getData().getGeometries();
        assertEquals(2, parts.size());
        double total = 0;
        for (Geometry2 g : parts) {
            assertTrue(g instanceof PolygonFeature);
            // Each part's area is taken through the 3-degree zone, and the parts' total must match
            // the whole square's area within 1 m².
            total += ((PolygonFeature) g).getArea(ZoneType.ZoneType3);
        }
        assertEquals(new PolygonFeature(CGCS2000, square).getArea(ZoneType.ZoneType3), total, 1.0);
        // the first part is saved over the record, the other as a new row
        assertEquals(parts.get(0).toJts().getArea(), ((Geometry2) record.getGeometry()).toJts().getArea(), 1e-12);
        // In degrees the two parts must also add up to the square's 0.0001, within 1e-12.
        assertEquals(new PolygonFeature(CGCS2000, square).toJts().getArea(),
                parts.get(0).toJts().getArea() + parts.get(1).toJts().getArea(), 1e-12);
    }
}
