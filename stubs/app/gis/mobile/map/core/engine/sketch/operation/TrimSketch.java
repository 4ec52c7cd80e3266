// Stand-in for the map engine's trim: a sketched line cuts the polygon and the largest part is
// kept as its new shape, stored over the record.
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.List;

import app.geometry.GeoPoint;
import app.map.layer.MapLayer;
import app.sketch.tool.SketchErrorType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Geometry;

public class TrimSketch extends SplitSketch {
    private final MapLayer layer;

    public TrimSketch(MapControl mapControl, MapLayer layer, Object record, Geometry2 target, SketchType type) {
        super(mapControl, record, target, type);
        this.layer = layer;
    }

    @Override
    public int finish(List<GeoPoint> points) {
        if (target == null) return error(SketchErrorType.SketchInvalidGeometry);
        List<Geometry> parts = split(target.toJts(), splitterOf(points));
        if (parts.size() < 2) return error(SketchErrorType.SketchNoIntersection);
        Geometry keep = parts.get(0);
        for (Geometry g : parts) {
            double size = g.getDimension() == 2 ? g.getArea() : g.getLength();
            double best = keep.getDimension() == 2 ? keep.getArea() : keep.getLength();
            if (size > best) keep = g;
        }
        String name = layer == null ? "" : layer.getLayerName();
        List<Geometry2> shape = list(fromJts(keep, target.getCoordinateSystem()));
        store(shape);
        succeed(shape, new String[]{"", name, name});
        if (mapControl != null) mapControl.refresh();
        return ok();
    }
}
