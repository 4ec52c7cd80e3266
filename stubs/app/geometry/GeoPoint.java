// Stand-in for the map engine's point with its coordinate system (a geometry of one point).
package app.geometry;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;

import com.lorvetec.api.geometry.mzPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class GeoPoint extends Geometry2 implements Cloneable {
    private double x;
    private double y;

    public GeoPoint(CoordinateSystem cs, double x, double y) {
        super(cs, null);
        this.x = x;
        this.y = y;
    }

    public GeoPoint(CoordinateSystem cs, mzPoint p) {
        this(cs, p.getX(), p.getY());
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setCoordinates(double x, double y) {
        setXY(x, y);
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public CoordinateSystem getCrs() {
        return coordinateSystem;
    }

    public void set(double x, double y) {
        setXY(x, y);
    }

    public GeoPoint toGeoPoint() {
        return this;
    }

    public CoordinateSystem getCoordSystem() {
        return coordinateSystem;
    }

    public CoordinateSystem getSpatialRef() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(CoordinateSystem cs) {
        this.coordinateSystem = cs;
    }

    private double[] lonLat() {
        double[] p = {x, y};
        if (coordinateSystem != null && !coordinateSystem.isGeographic()) {
            CoordinateSystem.createTransform(coordinateSystem, coordinateSystem.getGeographicSystem()).transformPoint(p);
        }
        return p;
    }

    public double getLongitude() {
        return lonLat()[0];
    }

    public double getLatitude() {
        return lonLat()[1];
    }

    /** The point as a zero-size envelope, for point queries. */
    public Envelope toGeometry() {
        return new Envelope(coordinateSystem, x, x, y, y);
    }

    @Override
    public com.lorvetec.api.geometry.mzGeometry getNativeGeometry() {
        return toPoint();
    }

    public mzPoint toPoint() {
        mzPoint p = new mzPoint(x, y);
        if (coordinateSystem != null) p.setSrid(coordinateSystem.getSrid());
        return p;
    }

    @Override
    public GeoPoint clone() {
        return new GeoPoint(coordinateSystem, x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint p = (GeoPoint) o;
        return p.x == x && p.y == y && java.util.Objects.equals(p.coordinateSystem, coordinateSystem);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "GeoPoint(" + x + ", " + y + ")";
    }
}
