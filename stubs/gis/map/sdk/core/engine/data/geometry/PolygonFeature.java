// Stand-in for the map engine's polygon geometry.
package gis.map.sdk.core.engine.data.geometry;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

public class PolygonFeature extends Geometry2 {
    public PolygonFeature(CoordinateSystem cs, mzPolygon polygon) {
        super(cs, polygon);
    }

    public PolygonFeature(CoordinateSystem cs, mzRing ring) {
        this(cs, ring(ring));
    }

    private static mzPolygon ring(mzRing ring) {
        mzPolygon p = new mzPolygon();
        p.addRing(ring);
        return p;
    }

    public mzPolygon getPolygon() {
        return (mzPolygon) geometry;
    }

    /** The outer ring. */
    public mzPath getPath() {
        mzPolygon p = getPolygon();
        return p.getRingCount() == 0 ? null : p.getRing(0);
    }

    public double getArea(ZoneType zoneType) {
        return geometry.getArea(zoneType.getValue());
    }

    public double getLength(ZoneType zoneType) {
        return geometry.toPlanar(zoneType.getValue()).getBoundary().getLength();
    }
}
