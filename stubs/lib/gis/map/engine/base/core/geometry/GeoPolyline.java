// Stand-in for the map engine's editable polyline record (two or more vertices in one system).
package lib.gis.map.engine.base.core.geometry;

import app.geometry.crs.CoordinateSystem;
import geo.map.core.api.model.data.geometry.PolylineFeature;

import com.lorvetec.api.geometry.mzPath;

public class GeoPolyline extends PolylineFeature {
    public GeoPolyline(CoordinateSystem cs) {
        super(cs, new mzPath());
    }
}
