// Stand-in for the map engine's copy-to: the selected feature's geometry, in the target layer's
// system, becomes a new feature of that layer, stored in its table.
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import app.sketch.tool.SketchErrorType;
import geo.map.core.engine.api.model.result.SketchResult;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class CopySketch extends SketchOperation {
    private final MapControl mapControl;
    private final Object record;
    private final BaseLayer target;

    public CopySketch(MapControl mapControl, Object record, BaseLayer target) {
        this.mapControl = mapControl;
        this.record = record;
        this.target = target;
    }

    @Override
    public boolean canFinish(List<GeoPoint> points) {
        return geometryOf(record) != null;
    }

    @Override
    public int finish(List<GeoPoint> points) {
        Geometry2 g = geometryOf(record);
        if (g == null) return error(SketchErrorType.SketchInvalidGeometry);
        Geometry2 copy = g.copy();
        CoordinateSystem cs = target == null ? null : target.getSpatialReference();
        if (cs != null) CoordinateSystem.createTransform(copy.getCoordinateSystem(), cs).apply(copy);
        String name = target == null ? "" : target.getLayerName();
        if (mapControl != null) mapControl.getGeoMap().getSketchResults().add(new SketchResult(target, copy, ""));
        succeed(list(copy), new String[]{saveNew(target, copy), name, name});
        return ok();
    }
}
