// Stand-in for the map engine's geometry tests, by JTS.
package gis.map.sdk.core.engine.data.geometry.ops;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import org.locationtech.jts.geom.GeometryFactory;

public class GeometryUtil {
    /** Whether the geometry meets the box (the box taken into the geometry's system). */
    public static boolean intersects(Geometry2 g, Envelope box) {
        if (g == null || box == null) return false;
        Envelope e = CoordinateSystem.transform(box.getCoordinateSystem(), g.getCoordinateSystem(), box);
        return g.toJts().intersects(new GeometryFactory().toGeometry(e.toJts()));
    }
}
