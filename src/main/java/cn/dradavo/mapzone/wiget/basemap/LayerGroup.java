package cn.dradavo.mapzone.wiget.basemap;

import java.util.ArrayList;

/**
 * A named set of basemaps shown together (such as imagery with its labels); the first one stands
 * for the group in the panel.
 */
public class LayerGroup {
    private final String name;
    private final ArrayList<LayerItem> layers;

    public LayerGroup(String name, ArrayList<LayerItem> layers) {
        this.name = name;
        this.layers = layers;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LayerItem> getLayers() {
        return layers;
    }
}
