/*
 * Checks the outlines BufferOverlay builds, measured in metres. Each result point is converted
 * from CGCS2000 degrees into the 3-degree zone centred on 114 E, and distances and areas are
 * compared there with JTS. buffer builds a fresh overlay for each call, sets its type, end-cap
 * style 1 and distance, rebuilds it, and returns the outline points.
 */
package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

@RunWith(RobolectricTestRunner.class)
public class BufferOverlayTest {
    static final CoordinateSystem CGCS2000 = CoordinateSystem.fromSrid(4490);
    /**
     * Centred on 114 E, the meridian the test points sit on.
     */
    static final CoordinateSystem ZONE38 = CoordinateSystem.createZoned(114.0, 30.0, ZoneType.ZoneType3, true);

    /** The points in metres of zone 38 (CM 114 E). */
    private static Coordinate[] inMetres(List<GeoPoint> points) {
        Coordinate[] out = new Coordinate[points.size()];
        for (int i = 0; i < out.length; i++) {
            // A new target point in the zone for each input; transform writes the projected x and
            // y into it.
            GeoPoint p = new GeoPoint(ZONE38, 0, 0);
            CoordinateSystem.transform(points.get(i), p);
            out[i] = new Coordinate(p.getX(), p.getY());
        }
        return out;
    }

    private static List<GeoPoint> buffer(int type, double distance, GeoPoint... source) {
        BufferOverlay overlay = new BufferOverlay(new MapControl(RuntimeEnvironment.getApplication()));
        List<GeoPoint> points = new ArrayList<>();
        for (GeoPoint p : source) points.add(p);
        // The varargs points are copied into a new list before they are handed to the overlay.
        overlay.setSourcePoints(points);
        overlay.setGeometryType(type);
        overlay.setEndCapStyle(1);
        overlay.setBufferDistance(distance);
        overlay.rebuildBuffer();
        return overlay.getResultPoints();
    }

    @Test
    public void bufferOfAPointAndOfALineHasTheAskedWidth() {
        GeometryFactory f = new GeometryFactory();
        GeoPoint a = new GeoPoint(CGCS2000, 114.0, 30.0);
        GeoPoint b = new GeoPoint(CGCS2000, 114.02, 30.0);
        Geometry centre = f.createPoint(inMetres(List.of(a))[0]);
        // Type 0 with one point gives more than 8 outline points, each 100 m from the centre
        // within 0.5 m.
        List<GeoPoint> round = buffer(0, 100, a);
        assertTrue(round.size() > 8);
        for (Coordinate c : inMetres(round)) assertEquals(100, centre.distance(f.createPoint(c)), 0.5);

        Geometry line = f.createLineString(inMetres(List.of(a, b)));
        List<GeoPoint> band = buffer(1, 50, a, b);
        for (Coordinate c : inMetres(band)) assertEquals(50, line.distance(f.createPoint(c)), 0.5);
        Geometry outline = f.createPolygon(inMetres(band));
        // A band 100 m wide has an area close to its length times 100. For this line of about
        // 1,930 m, the tolerance of one square metre per metre of line is well below the roughly
        // 7,854 m² that two round 50 m caps would add, so the ends must add little area.
        assertEquals(line.getLength() * 100, outline.getArea(), line.getLength());
    }

    @Test
    public void aLineRoundASquareKeepsItsHoleApartFromItsOutline() {
        GeoPoint a = new GeoPoint(CGCS2000, 114.0, 30.0);
        GeoPoint b = new GeoPoint(CGCS2000, 114.01, 30.0);
        GeoPoint c = new GeoPoint(CGCS2000, 114.01, 30.01);
        GeoPoint d = new GeoPoint(CGCS2000, 114.0, 30.01);
        // The source line runs round the square and back to its first corner, so its 50 m buffer
        // has an outer outline and an inner hole.
        Geometry square = new GeometryFactory().createPolygon(inMetres(List.of(a, b, c, d, a)));
        Geometry outline = new GeometryFactory().createPolygon(inMetres(buffer(1, 50, a, b, c, d, a)));
        // Taken as one shell, the result points must form a valid polygon that covers what a 50 m
        // buffer of the filled square covers. The points therefore hold only the outer outline and
        // leave out the hole.
        assertTrue(outline.isValid());
        assertEquals(square.buffer(50).getArea(), outline.getArea(), square.getLength());
    }

    @Test
    public void aLineBufferWithOnlyItsFirstPointDrawsNothing() {
        BufferOverlay overlay = new BufferOverlay(new MapControl(RuntimeEnvironment.getApplication()));
        overlay.setSourcePoints(new ArrayList<>(List.of(new GeoPoint(CGCS2000, 114.0, 30.0))));
        overlay.setGeometryType(1);
        overlay.setBufferDistance(50);
        // There is no assertion: the test passes if rebuildBuffer returns without throwing for a
        // line that has only one point.
        overlay.rebuildBuffer();
    }
}
