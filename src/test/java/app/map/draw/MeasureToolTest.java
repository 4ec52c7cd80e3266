/*
 * Checks that MeasureTool's single tap toggles selection on the map from
 * FeatureLayerDrawTest.openMap. A tap on the polygon selects it, a second tap there clears the
 * selection, and a tap on empty ground selects nothing.
 */
package app.map.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.data.FeatureRecord;
import app.map.layer.FeatureLayerDrawTest;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

@RunWith(RobolectricTestRunner.class)
public class MeasureToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an ACTION_UP event with equal down and event times, which is the event onSingleTap
     * receives here.
     */
    private static MotionEvent tapAt(PointF p) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0);
    }

    @Test
    public void aTapSelectsTheFeatureUnderItAndASecondTapDeselectsIt() throws Exception {
        MapControl map = FeatureLayerDrawTest.openMap(folder.newFolder("p").getAbsolutePath() + "/data.zdb");
        MeasureTool tool = new MeasureTool(RuntimeEnvironment.getApplication(), map);
        PointF inPolygon = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.505, 30.255));
        // West of the PG square and north of the LN line, where no feature lies.
        PointF onNothing = map.toScreenPoint(new GeoPoint(CoordinateSystem.fromSrid(4490), 113.495, 30.255));

        tool.onSingleTap(tapAt(inPolygon), map);
        assertEquals(1, map.getGeoMap().getSelectedFeatures().size());
        FeatureRecord selected = map.getGeoMap().getSelectedFeatures().get(0);
        assertEquals("PG", selected.getLayer().getLayerName());

        // A tap on the same point again empties the selection instead of picking PG a second time.
        tool.onSingleTap(tapAt(inPolygon), map);
        assertTrue(map.getGeoMap().getSelectedFeatures().isEmpty());

        tool.onSingleTap(tapAt(onNothing), map);
        assertTrue(map.getGeoMap().getSelectedFeatures().isEmpty());
        // With SelectOne, pick returns null where no feature lies under the point.
        assertNull(map.getGeoMap().pick(onNothing, app.map.layer.SelectMode.SelectOne));
    }
}
