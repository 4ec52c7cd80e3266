/*
 * Checks TrackOverlay on the map from FeatureLayerDrawTest.openMap in two ways. A two-point track
 * must be drawn in red along its points, and a point given in a projected system must be stored as
 * longitude and latitude. Both tests reset the settings first.
 */
package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayerDrawTest;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackOverlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTrackIsDrawnAlongItsPoints() throws Exception {
        com.calvira.dradavo.Screens.freshSettings();
        MapControl map = FeatureLayerDrawTest.openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        CoordinateSystem wgs = CoordinateSystem.getGeographic();
        TrackOverlay track = new TrackOverlay(map);
        ArrayList<GeoPoint> points = new ArrayList<>();
        // A north-south segment along 113.49 from 30.25 to 30.26; its northern end is where the
        // red PT feature is drawn.
        points.add(new GeoPoint(wgs, 113.49, 30.25));
        points.add(new GeoPoint(wgs, 113.49, 30.26));
        track.addPoints(points);
        map.getGeoMap().addOverlay(track);

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap), map.getViewport());
        // The track is sampled at 30.253, 0.007 degree south of the PT feature, so the red read
        // there comes from the track. The beside point lies 0.005 degree east, on empty ground
        // west of the square.
        PointF onTrack = map.toScreenPoint(new GeoPoint(wgs, 113.49, 30.253));
        PointF beside = map.toScreenPoint(new GeoPoint(wgs, 113.495, 30.253));
        int pixel = bitmap.getPixel(Math.round(onTrack.x), Math.round(onTrack.y));
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 80);
        assertEquals(Color.WHITE, bitmap.getPixel(Math.round(beside.x), Math.round(beside.y)));
    }

    @Test
    public void projectedPointsAreStoredAsLongitudeAndLatitude() throws Exception {
        com.calvira.dradavo.Screens.freshSettings();
        MapControl map = FeatureLayerDrawTest.openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        // CGCS2000 / Gauss-Kruger CM 114E (3 degree)
        GeoPoint projected = new GeoPoint(CoordinateSystem.fromSrid(4547), 0, 0);
        // The point is projected from 113.49, 30.25 into SRID 4547 first, so the track is handed
        // metres.
        CoordinateSystem.transform(new GeoPoint(CoordinateSystem.getGeographic(), 113.49, 30.25), projected);
        TrackOverlay track = new TrackOverlay(map);
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(projected);
        track.addPoints(points);

        // trackBuffers is read directly. Its first entry holds x then y, which must come back
        // within 1e-6 degree of the starting longitude and latitude.
        double[] stored = track.trackBuffers.get(0).getCoordinates();
        assertEquals(113.49, stored[0], 1e-6);
        assertEquals(30.25, stored[1], 1e-6);
    }
}
