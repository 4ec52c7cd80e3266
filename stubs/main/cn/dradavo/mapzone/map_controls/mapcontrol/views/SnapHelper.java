// Stand-in for the map engine's snapping: finds the drawn feature vertex nearest to a screen point
// within a tolerance in pixels.
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.graphics.PointF;

import java.util.List;

import app.geometry.GeoPoint;
import app.map.layer.BaseLayer;
import app.map.layer.MapLayer;
import app.map.layer.feature.Feature;
import app.map.layer.feature.FeatureList;

import org.locationtech.jts.geom.Coordinate;

public class SnapHelper {
    private final MapControl mapControl;
    private float tolerance = 20f;

    public SnapHelper(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setTolerance(float pixels) {
        this.tolerance = pixels;
    }

    /** Adds the vertex nearest to screen (within the tolerance) to out; false when none is near. */
    public boolean snap(GeoPoint last, List<GeoPoint> points, PointF screen, List<GeoPoint> out) {
        GeoPoint best = null;
        double bestD = tolerance;
        for (MapLayer layer : mapControl.getGeoMap().getLayers()) {
            if (!(layer instanceof BaseLayer) || !layer.isVisible()) continue;
            FeatureList features = ((BaseLayer) layer).getFeatures();
            if (features == null) continue;
            for (Feature f : features) {
                for (Coordinate c : f.getGeometry().toJts().getCoordinates()) {
                    GeoPoint p = new GeoPoint(f.getGeometry().getCoordinateSystem(), c.x, c.y);
                    PointF s = mapControl.toScreenPoint(p);
                    double d = Math.hypot(s.x - screen.x, s.y - screen.y);
                    if (d <= bestD) {
                        bestD = d;
                        best = p;
                    }
                }
            }
        }
        if (best == null) return false;
        out.add(best);
        return true;
    }
}
