// Stand-in for the map engine's native geometry base class: coordinates held in Java, measured
// through JTS and proj4j (lengths and areas in a projected zone when the srid is geographic).
package com.lorvetec.api.geometry;

import app.geometry.crs.CoordinateSystem;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public abstract class mzGeometry {
    protected static final GeometryFactory FACTORY = new GeometryFactory();
    private int srid;

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public void setSpatialReference(CoordinateSystem cs) {
        if (cs != null) srid = cs.getSrid();
    }

    public CoordinateSystem getSpatialReference() {
        return CoordinateSystem.fromSrid(srid);
    }

    /** Frees the native memory of the real engine; here nothing is held outside Java. */
    public void release() {
    }

    /** The geometry as JTS in its own coordinates. */
    public abstract Geometry toJts();

    public abstract mzGeometry copy();

    /** Applies fn to every x,y pair in place. */
    public abstract void transformCoords(java.util.function.Consumer<double[]> fn);

    public mzEnvelope getEnvelope() {
        org.locationtech.jts.geom.Envelope e = toJts().getEnvelopeInternal();
        mzEnvelope env = new mzEnvelope();
        env.setMinX(e.getMinX());
        env.setMaxX(e.getMaxX());
        env.setMinY(e.getMinY());
        env.setMaxY(e.getMaxY());
        return env;
    }

    /** The geometry in metres: projected into the three- or six-degree zone of its centre when geographic. */
    public Geometry toPlanar(int zoneType) {
        CoordinateSystem cs = getSpatialReference();
        if (cs == null || !cs.isGeographic()) return toJts();
        mzGeometry g = copy();
        double lon = toJts().getEnvelopeInternal().centre().x;
        CoordinateSystem zone = CoordinateSystem.createZoned(lon, 0, zoneType == 6 ? app.map.geometry.projection.ZoneType.ZoneType6
                : app.map.geometry.projection.ZoneType.ZoneType3, false);
        final app.map.geometry.srs.GeometryCursor t = CoordinateSystem.createTransform(cs, zone);
        g.transformCoords(t::transformPoint);
        return g.toJts();
    }

    public double getLength(int zoneType) {
        return toPlanar(zoneType).getLength();
    }

    public double getLength() {
        return getLength(3);
    }

    public double getArea(int zoneType) {
        return toPlanar(zoneType).getArea();
    }

    public double getArea() {
        return getArea(3);
    }
}
