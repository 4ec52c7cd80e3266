// Stand-in for the map engine's flat x,y coordinate buffer in one coordinate system.
package app.geometry;

import app.geometry.crs.CoordinateSystem;

public class CoordinateList {
    private CoordinateSystem coordinateSystem;
    private double[] coordinates = new double[0];
    private int pointCount;

    public CoordinateList(CoordinateSystem cs) {
        this.coordinateSystem = cs;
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
