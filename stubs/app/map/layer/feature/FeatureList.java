// Stand-in for the map engine's list of drawn features, with the viewport they were queried in.
package app.map.layer.feature;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class FeatureList extends ArrayList<Feature> {
    private MapViewport viewport;

    public MapViewport getViewport() {
        return viewport;
    }

    public void setViewport(MapViewport viewport) {
        this.viewport = viewport;
    }
}
