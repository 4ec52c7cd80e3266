// Stand-in for the map engine's new-feature sketch: the points become a point, line or polygon
// in the map's system for the target layer, saved into the layer's table and kept in the map's
// sketch results.
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.List;

import app.geometry.GeoPoint;
import app.map.layer.BaseLayer;
import geo.map.core.engine.api.model.result.SketchResult;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LayerSketch extends SketchOperation {
    public SketchType type;
    private final MapControl mapControl;
    private final BaseLayer layer;

    public LayerSketch(MapControl mapControl, SketchType type, BaseLayer layer) {
        this.mapControl = mapControl;
        this.type = type;
        this.sketchType = type;
        this.layer = layer;
    }

    public BaseLayer getLayer() {
        return layer;
    }

    @Override
    public int finish(List<GeoPoint> points) {
        Geometry2 g = toGeometry(type, points, mapControl.getGeoMap().getCoordinateSystem());
        if (type != SketchType.SketchSimplePoint && !g.toJts().isValid()) return error(app.sketch.tool.SketchErrorType.SketchInvalidGeometry);
        String name = layer == null ? "" : layer.getLayerName();
        // The new feature goes into the layer's table (its .zdb) and is the map's newest record.
        String id = "";
        com.draderio.core.data.table.TableInfo table = layer == null ? null : layer.getTable();
        if (table != null) {
            com.draderio.core.data.table.CheckErrorRecord record = new com.draderio.core.data.table.CheckErrorRecord(table.getName());
            record.setGeometry(g);
            if (table.save(record)) {
                id = record.getId();
                mapControl.getGeoMap().getNewRecords().clear();
                mapControl.getGeoMap().getNewRecords().add(record);
            }
        }
        mapControl.getGeoMap().getSketchResults().clear();
        mapControl.getGeoMap().getSketchResults().add(new SketchResult(layer, g, id));
        succeed(list(g), new String[]{id, name, name});
        mapControl.refresh();
        return ok();
    }
}
