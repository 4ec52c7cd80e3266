// Stand-in for the map engine's polyline geometry.
package geo.map.core.api.model.data.geometry;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import com.lorvetec.api.geometry.mzPath;

public class PolylineFeature extends Geometry2 {
    public PolylineFeature(CoordinateSystem cs, mzPath path) {
        super(cs, path);
    }

    public mzPath getPath() {
        return (mzPath) geometry;
    }

    public double getLength(ZoneType zoneType) {
        return geometry.getLength(zoneType.getValue());
    }
}
