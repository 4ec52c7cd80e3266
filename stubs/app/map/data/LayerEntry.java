// Stand-in for the map engine's entry of the map's layer list: the layer it holds (a MapLayer is
// its own entry).
package app.map.data;

import app.map.layer.MapLayer;

public interface LayerEntry {

    MapLayer getLayer();
}
