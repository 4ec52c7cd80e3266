// Stand-in for the map engine's snapping: finds the drawn feature vertex (or, snapping to the
// route, the point on an edge) nearest to a screen point within a tolerance in pixels.
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.graphics.PointF;

import java.util.List;

import app.geometry.GeoPoint;
import app.map.layer.BaseLayer;
import app.map.layer.MapLayer;
import app.map.layer.feature.Feature;
import app.map.layer.feature.FeatureList;

import cn.dradavo.mapzone.project.SnapMode;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.distance.DistanceOp;

public class SnapHelper {
    private final MapControl mapControl;
    private float tolerance = 20f;
    private SnapMode mode = SnapMode.SnapVertex;

    public SnapHelper(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setTolerance(float pixels) {
        this.tolerance = pixels;
    }

    public void setSnapMode(SnapMode mode) {
        this.mode = mode;
    }

    /**
     * Adds the vertex (snapping to the route, the point of an edge) nearest to screen within the
     * tolerance to out; false when none is near or snapping is off.
     */
    public boolean snap(GeoPoint last, List<GeoPoint> points, PointF screen, List<GeoPoint> out) {
        if (mode == SnapMode.SnapNone) return false;
        GeoPoint best = null;
        double bestD = tolerance;
        for (MapLayer layer : mapControl.getGeoMap().getLayers()) {
            if (!(layer instanceof BaseLayer) || !layer.isVisible()) continue;
            FeatureList features = ((BaseLayer) layer).getFeatures();
            if (features == null) continue;
            for (Feature f : features) {
                Coordinate[] candidates = f.getGeometry().toJts().getCoordinates();
                if (mode == SnapMode.SnapRoute) {
                    org.locationtech.jts.geom.Geometry g = f.getGeometry().toJts();
                    GeoPoint at = new GeoPoint(f.getGeometry().getCoordinateSystem(), 0, 0);
                    app.geometry.crs.CoordinateSystem.transform(mapControl.screenToMap(screen), at);
                    candidates = new Coordinate[]{DistanceOp.nearestPoints(g.getDimension() == 2 ? g.getBoundary() : g,
                            new GeometryFactory().createPoint(new Coordinate(at.getX(), at.getY())))[0]};
                }
                for (Coordinate c : candidates) {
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
