// Stand-in for the map engine's flat x,y coordinate buffer in one coordinate system (a polyline geometry).
package app.geometry;

import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class CoordinateList extends Geometry2 {
    private double[] coordinates = new double[0];
    private int pointCount;

    public CoordinateList(CoordinateSystem cs) {
        super(cs, null);
    }

    public CoordinateList(CoordinateSystem cs, com.lorvetec.api.geometry.mzPath path) {
        this(cs);
        setCoordinates(path.getPointCount(), path.getCoordinates());
    }

    public void addPoints(java.util.List<GeoPoint> points) {
        for (GeoPoint p : points) {
            double[] xy = {p.getX(), p.getY()};
            if (p.getCoordinateSystem() != null && coordinateSystem != null && !p.getCoordinateSystem().equals(coordinateSystem)) {
                CoordinateSystem.createTransform(p.getCoordinateSystem(), coordinateSystem).transformPoint(xy);
            }
            addPoint(xy[0], xy[1]);
        }
    }

    /** The box of the coordinates. */
    public app.map.geometry.Envelope calculate() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < pointCount; i++) {
            minX = Math.min(minX, coordinates[i * 2]);
            maxX = Math.max(maxX, coordinates[i * 2]);
            minY = Math.min(minY, coordinates[i * 2 + 1]);
            maxY = Math.max(maxY, coordinates[i * 2 + 1]);
        }
        return new app.map.geometry.Envelope(coordinateSystem, minX, maxX, minY, maxY);
    }

    public GeoPoint getCenter() {
        return calculate().getCenter();
    }

    /** The length of the line through the coordinates, in metres (in the zone when geographic). */
    public double getLength(app.map.geometry.projection.ZoneType zoneType) {
        return pointCount < 2 ? 0 : getNativeGeometry().getLength(zoneType.getValue());
    }

    /** The line through the coordinates. */
    @Override
    public com.lorvetec.api.geometry.mzGeometry getNativeGeometry() {
        com.lorvetec.api.geometry.mzPath path = new com.lorvetec.api.geometry.mzPath();
        for (int i = 0; i < pointCount; i++) path.addPoint(coordinates[i * 2], coordinates[i * 2 + 1]);
        if (coordinateSystem != null) path.setSrid(coordinateSystem.getSrid());
        return path;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(CoordinateSystem cs) {
        this.coordinateSystem = cs;
    }

    public void setCoordinates(int count, double[] coords) {
        this.pointCount = count;
        this.coordinates = java.util.Arrays.copyOf(coords, count * 2);
    }

    public void addPoint(double x, double y) {
        coordinates = java.util.Arrays.copyOf(coordinates, pointCount * 2 + 2);
        coordinates[pointCount * 2] = x;
        coordinates[pointCount * 2 + 1] = y;
        pointCount++;
    }

    /** A copy of the x,y pairs. */
    public double[] getCoordinates() {
        return coordinates.clone();
    }

    public int getPointCount() {
        return pointCount;
    }

    public GeoPoint getPoint(int i) {
        return new GeoPoint(coordinateSystem, coordinates[i * 2], coordinates[i * 2 + 1]);
    }

    public void clear() {
        pointCount = 0;
        coordinates = new double[0];
    }
}
