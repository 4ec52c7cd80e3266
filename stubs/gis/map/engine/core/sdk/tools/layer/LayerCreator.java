// Stand-in for the map engine's layer creation: a new dataset in the project's .zdb from a
// LayerTemplate, shown on the map as a FeatureLayer.
package gis.map.engine.core.sdk.tools.layer;

import android.content.Context;

import app.map.layer.FeatureLayer;
import com.draderio.core.data.table.FieldInfo;
import geo.map.base.core.sdk.cache.map.MapCache;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import workspace.mapzone.FieldDefImpl;
import workspace.mapzone.FieldListImpl;
import workspace.mapzone.WorkspaceImpl;
import workspace.model.Layer;
import workspace.model.Workspace;

public class LayerCreator {
    /** Dataset geometry codes of the .zdb: point 1, multipoint 2, line 3, polygon 5. */
    static int geometryCode(LayerTemplate t) {
        switch (t.getGeometryType()) {
            case GeometryTypePoint: return 1;
            case GeometryTypeMultiPoint: return 2;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: return 3;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: return 5;
            default: return 0;
        }
    }

    public static boolean createLayer(Context context, LayerTemplate t, String zdbPath, MapControl mapControl) {
        Object open = MapCache.getInstance().get(zdbPath);
        Workspace ws = open instanceof Workspace ? (Workspace) open : null;
        if (ws == null) {
            ws = new WorkspaceImpl();
            if (!ws.load(zdbPath)) return false;
            MapCache.getInstance().register(zdbPath, ws);
        }
        if (ws.getLayerByName(t.getName()) != null) return false;
        FieldListImpl fields = new FieldListImpl();
        for (FieldInfo f : t.getFields()) {
            FieldDefImpl def = new FieldDefImpl();
            def.setName(f.name);
            def.setAlias(f.alias);
            def.setLength(f.length);
            def.setPrecision(f.isNumeric() ? 7 : 10);
            fields.addField(def);
        }
        int srid = t.getCoordinateSystem() == null ? 4490 : t.getCoordinateSystem().getSrid();
        Layer layer = ws.createLayer(fields, t.getName(), t.getAlias(), geometryCode(t), srid, 0, 0);
        if (layer == null) return false;
        if (mapControl != null) {
            mapControl.getGeoMap().addLayer(new FeatureLayer(layer, t.getName()));
            mapControl.refresh();
        }
        return true;
    }
}
