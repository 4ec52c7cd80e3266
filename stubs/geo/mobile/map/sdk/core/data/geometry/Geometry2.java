// Stand-in for the map engine's geometry: an mz geometry with its coordinate system.
package geo.mobile.map.sdk.core.data.geometry;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

public class Geometry2 {
    protected CoordinateSystem coordinateSystem;
    protected mzGeometry geometry;

    public Geometry2(CoordinateSystem cs, mzGeometry geometry) {
        this.coordinateSystem = cs;
        this.geometry = geometry;
        if (geometry != null && cs != null) geometry.setSrid(cs.getSrid());
    }

    public GeometryType getGeometryType() {
        mzGeometry geometry = getNativeGeometry();
        if (geometry instanceof mzPoint) return GeometryType.GeometryTypePoint;
        if (geometry instanceof mzPolygon || geometry instanceof mzRing) return GeometryType.GeometryTypePolygon;
        if (geometry instanceof mzPath) return GeometryType.GeometryTypePolyline;
        if (geometry instanceof mzMultiPolygon) return GeometryType.GeometryTypeMultiPolygon;
        if (geometry instanceof mzMultiLineString) return GeometryType.GeometryTypeMultiPolyline;
        return GeometryType.GeometryTypeUnknown;
    }

    public mzGeometry getInternalGeometry() {
        return getNativeGeometry();
    }

    /** The mz geometry; a point or a coordinate list makes it from its coordinates. */
    public mzGeometry getNativeGeometry() {
        return geometry;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public CoordinateSystem getSpatialRef() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(CoordinateSystem cs) {
        this.coordinateSystem = cs;
        if (geometry != null && cs != null) geometry.setSrid(cs.getSrid());
    }

    public Envelope getEnvelope() {
        org.locationtech.jts.geom.Envelope e = getNativeGeometry().toJts().getEnvelopeInternal();
        return new Envelope(getCoordinateSystem(), e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY());
    }

    public Envelope getBounds() {
        return getEnvelope();
    }

    public Envelope getExtent() {
        return getEnvelope();
    }

    public org.locationtech.jts.geom.Geometry toJts() {
        return getNativeGeometry().toJts();
    }

    /** Length in metres (in the three-degree zone when geographic). */
    public double getLength() {
        return getNativeGeometry().getLength(3);
    }

    /** Area in square metres (in the three-degree zone when geographic). */
    public double getArea() {
        return getNativeGeometry().getArea(3);
    }

    public Geometry2 copy() {
        return app.map.geometry.util.GeoUtils.toGeometry(getCoordinateSystem(), getNativeGeometry().copy());
    }

    public String toWkt() {
        return com.lorvetec.api.geometry.mzConverter.toWkt(getNativeGeometry());
    }

    /** The centre of the geometry's bounding box, as a point geometry. */
    public Geometry2 getCenter() {
        app.geometry.GeoPoint center = getEnvelope().getCenter();
        return new Geometry2(getCoordinateSystem(), new mzPoint(center.getX(), center.getY()));
    }

    /** The point a point geometry holds; for any other, the centre of its bounding box. */
    public app.geometry.GeoPoint getPoint() {
        mzGeometry geometry = getNativeGeometry();
        if (geometry instanceof mzPoint) return new app.geometry.GeoPoint(getCoordinateSystem(), (mzPoint) geometry);
        return getEnvelope().getCenter();
    }
}
