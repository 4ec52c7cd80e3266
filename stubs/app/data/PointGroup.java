// Stand-in for the map engine's group of labelled points in one coordinate system.
package app.data;

import java.util.ArrayList;
import java.util.List;

import app.geometry.crs.CoordinateSystem;

public class PointGroup {
    private final CoordinateSystem coordinateSystem;
    private final List<LabeledPoint> points = new ArrayList<>();

    public PointGroup(CoordinateSystem cs) {
        this.coordinateSystem = cs;
    }

    public CoordinateSystem getCoordinateSystem() { return coordinateSystem; }
    public List<LabeledPoint> getPoints() { return points; }

    public void add(LabeledPoint p) {
        points.add(p);
    }
}
