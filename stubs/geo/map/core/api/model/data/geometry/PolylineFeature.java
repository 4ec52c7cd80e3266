// Stand-in for the map engine's polyline geometry.
package geo.map.core.api.model.data.geometry;

import app.geometry.CoordinateList;
import app.geometry.crs.CoordinateSystem;

import com.lorvetec.api.geometry.mzPath;

public class PolylineFeature extends CoordinateList {
    public PolylineFeature(CoordinateSystem cs, mzPath path) {
        super(cs, path);
    }

    public mzPath getPath() {
        return (mzPath) getNativeGeometry();
    }
}
