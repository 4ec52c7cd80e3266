// Stand-in for the map engine's result of a finished sketch: the geometry and the layer it is for.
package geo.map.core.engine.api.model.result;

import app.map.layer.BaseLayer;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class SketchResult {
    private final BaseLayer layer;
    private final Geometry2 geometry;
    private final String id;

    public SketchResult(BaseLayer layer, Geometry2 geometry, String id) {
        this.layer = layer;
        this.geometry = geometry;
        this.id = id;
    }

    public BaseLayer getLayer() { return layer; }
    public Geometry2 getGeometry() { return geometry; }
    public String getId() { return id; }

    /** The record saved for the result, loaded from its layer by id; null while none is saved. */
    public com.draderio.core.data.table.CheckErrorRecord getRecord() {
        return layer == null ? null : (com.draderio.core.data.table.CheckErrorRecord) layer.loadRecord(id);
    }
}
