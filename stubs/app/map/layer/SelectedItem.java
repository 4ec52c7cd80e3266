// Stand-in for the map engine's hit of a selection: the layer, the feature id and its geometry.
package app.map.layer;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class SelectedItem {
    private final BaseLayer layer;
    private final String id;
    private final Geometry2 geometry;

    public SelectedItem(BaseLayer layer, String id, Geometry2 geometry) {
        this.layer = layer;
        this.id = id;
        this.geometry = geometry;
    }

    public BaseLayer getLayer() {
        return layer;
    }

    public String getId() {
        return id;
    }

    public Geometry2 getGeometry() {
        return geometry;
    }
}
