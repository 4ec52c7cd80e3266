// Stand-in for the map engine's tile-layer settings of a map: the coordinate system the tiles are
// drawn in and, per layer key, how tiles load (1-3: cache and disk first; 4, 5: network first).
package lib.gis.map.engine.base.core.data;

import java.util.HashMap;
import java.util.Map;

import app.geometry.crs.CoordinateSystem;

public class LayerCoordinateSystem {
    private final Map<String, Integer> loadTypes = new HashMap<>();
    private int defaultLoadType = 1;
    private CoordinateSystem coordinateSystem = CoordinateSystem.fromSrid(CoordinateSystem.WEB_MERCATOR);

    public int getLoadType(String key) {
        Integer t = loadTypes.get(key);
        return t == null ? defaultLoadType : t;
    }

    public void setLoadType(String key, int type) {
        loadTypes.put(key, type);
    }

    public void setDefaultLoadType(int type) {
        defaultLoadType = type;
    }

    public CoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(CoordinateSystem cs) {
        coordinateSystem = cs;
    }

    public int getCode() {
        return coordinateSystem.getCode();
    }
}
