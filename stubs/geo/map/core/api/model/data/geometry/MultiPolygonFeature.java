// Stand-in for the map engine's multi-polygon geometry.
package geo.map.core.api.model.data.geometry;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import com.lorvetec.api.geometry.mzMultiPolygon;

public class MultiPolygonFeature extends Geometry2 {
    public MultiPolygonFeature(CoordinateSystem cs, mzMultiPolygon polygons) {
        super(cs, polygons);
    }

    public mzMultiPolygon getPolygons() {
        return (mzMultiPolygon) geometry;
    }

    public double getArea(ZoneType zoneType) {
        return geometry.getArea(zoneType.getValue());
    }

    /** The length of all the rings, in metres (in the zone when geographic). */
    public double getLength(ZoneType zoneType) {
        return geometry.toPlanar(zoneType.getValue()).getBoundary().getLength();
    }
}
