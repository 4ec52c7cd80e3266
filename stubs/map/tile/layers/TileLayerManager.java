// Stand-in for the map engine's base-map manager of a MapControl: the tile layers drawn below
// the map, found by name and switched on and off; the layer keys the tile sources use.
package map.tile.layers;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.map.layer.MapLayer;
import lib.gis.map.engine.base.core.data.LayerCoordinateSystem;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class TileLayerManager {
    public static final String KEY_TIANDITU_SAT = "tianditu_sat";
    public static final String KEY_TIANDITU_LABEL = "tianditu_label";
    public static String TIANDITU_TOKEN = "";
    public static final String EMPTY_TEXT = "";
    public static final String KEY_FOREST = "forest";
    public static final String KEY_FOREST_2 = "forest_2";
    public static final String KEY_FOREST_2016 = "forest_2016";
    public static final String KEY_FOREST_2018 = "forest_2018";
    public static final String KEY_FOREST_2019 = "forest_2019";
    public static final String KEY_SAT_2010 = "sat_2010";
    public static final String KEY_SAT_2013 = "sat_2013";
    public static final String KEY_SAT_2016 = "sat_2016";
    public static final String KEY_SAT_2017 = "sat_2017";
    public static final String KEY_SAT_2018 = "sat_2018";
    public static final String KEY_SAT_2019 = "sat_2019";
    public static final String KEY_SAT_2020 = "sat_2020";
    public static final String KEY_REALTIME_SAT = "realtime_sat";
    public static final String KEY_YAMI = "yami";
    public static final String NAME_FOREST_2010 = "林地2010";
    public static final String NAME_FOREST_2017 = "林地2017";
    public static final String NAME_FOREST_2018 = "林地2018";
    public static final String NAME_FOREST_2019 = "林地2019";
    public static final String NAME_FOREST_2020 = "林地2020";
    public static final String NAME_SAT_2010 = "影像2010";
    public static final String NAME_SAT_2013 = "影像2013";
    public static final String NAME_SAT_2016 = "影像2016";
    public static final String NAME_SAT_2017 = "影像2017";
    public static final String NAME_SAT_2018 = "影像2018";
    public static final String NAME_SAT_2019 = "影像2019";
    public static final String NAME_SAT_2020 = "影像2020";
    public static final String NAME_SAT_2021 = "影像2021";
    public static final String NAME_YAMI_SAT = "影像";

    private final MapControl mapControl;
    private final List<MapLayer> layers = new CopyOnWriteArrayList<>();
    private LayerCoordinateSystem coordinateSystem;

    public TileLayerManager(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public List<MapLayer> getLayers() {
        return layers;
    }

    public void addLayer(MapLayer layer) {
        if (layer instanceof TileLayer2) ((TileLayer2) layer).setOnTileLoaded(() -> mapControl.getGeoMap().invalidate());
        if (!layers.contains(layer)) layers.add(layer);
    }

    public void removeLayer(MapLayer layer) {
        layers.remove(layer);
    }

    public void clear() {
        layers.clear();
    }

    public MapLayer findLayer(String name) {
        for (MapLayer l : layers) {
            if (name == null) continue;
            if (name.equalsIgnoreCase(l.getLayerName())) return l;
            if (l instanceof TileLayer2 && name.equals(((TileLayer2) l).getKey())) return l;
        }
        return null;
    }

    public void setLayerVisible(String name, boolean visible) {
        MapLayer l = findLayer(name);
        if (l != null) {
            l.setVisible(visible);
            mapControl.getGeoMap().invalidate();
        }
    }

    public LayerCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(LayerCoordinateSystem cs) {
        coordinateSystem = cs;
    }

    public void draw(Canvas canvas, MapViewport view) {
        for (MapLayer l : layers) if (l.isVisible()) l.draw(canvas, view, null);
    }
}
