// Stand-in for the map engine's measuring sketch: the points' length (metres) and, for areas,
// the enclosed area (square metres).
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import measure.unit.MeasureType;

public class MeasureSketch extends SketchOperation {
    private double length;
    private double area;

    public MeasureSketch(MeasureType type) {
        this.measureType = type;
    }

    public double getLength() { return length; }
    public double getArea() { return area; }

    @Override
    public boolean canFinish(List<GeoPoint> points) {
        return points != null && points.size() >= (measureType == MeasureType.MeasureLength ? 2 : 3);
    }

    @Override
    public int finish(List<GeoPoint> points) {
        boolean areal = measureType != MeasureType.MeasureLength;
        CoordinateSystem cs = points.get(0).getCoordinateSystem();
        Geometry2 g = toGeometry(areal ? SketchType.SketchSimplePolygon : SketchType.SketchSimplePolyline, points, cs);
        length = areal ? g.getInternalGeometry().toPlanar(3).getBoundary().getLength() : g.getLength();
        area = areal ? g.getArea() : 0;
        succeed(null, new double[]{length, area});
        return ok();
    }
}
