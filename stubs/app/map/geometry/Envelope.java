// Stand-in for the map engine's envelope: a box in one coordinate system.
package app.map.geometry;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;

public class Envelope {
    private CoordinateSystem coordinateSystem;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public Envelope(CoordinateSystem cs, double minX, double maxX, double minY, double maxY) {
        this.coordinateSystem = cs;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public CoordinateSystem getSpatialRef() {
        return coordinateSystem;
    }

    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinY() { return minY; }
    public double getMaxY() { return maxY; }

    public void setMinX(double v) { minX = v; }
    public void setMaxX(double v) { maxX = v; }
    public void setMinY(double v) { minY = v; }
    public void setMaxY(double v) { maxY = v; }

    public void setCoordinateSystem(CoordinateSystem cs) { coordinateSystem = cs; }
    public double getMinLongitude() { return minX; }
    public double getMaxLongitude() { return maxX; }
    public double getMinLatitude() { return minY; }
    public double getMaxLatitude() { return maxY; }

    /** Grows the box to take in x,y. */
    public void expandTo(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public GeoPoint getCenterPoint() {
        return getCenter();
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    public GeoPoint getCenter() {
        return new GeoPoint(coordinateSystem, (minX + maxX) / 2, (minY + maxY) / 2);
    }

    public boolean isEmpty() {
        return maxX < minX || maxY < minY;
    }

    public boolean contains(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public boolean intersects(Envelope o) {
        return !(o.minX > maxX || o.maxX < minX || o.minY > maxY || o.maxY < minY);
    }

    /** Grows this box to take in o. */
    public void union(Envelope o) {
        if (o == null) return;
        minX = Math.min(minX, o.minX);
        maxX = Math.max(maxX, o.maxX);
        minY = Math.min(minY, o.minY);
        maxY = Math.max(maxY, o.maxY);
    }

    public org.locationtech.jts.geom.Envelope toJts() {
        return new org.locationtech.jts.geom.Envelope(minX, maxX, minY, maxY);
    }

    @Override
    public String toString() {
        return "Envelope[" + minX + "," + minY + " - " + maxX + "," + maxY + "]";
    }
}
