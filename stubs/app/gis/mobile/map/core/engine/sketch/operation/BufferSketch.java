// Stand-in for the map engine's buffer of a selected feature: a polygon at the given distance in
// metres around it (round, flat or square ends by type), in the feature's system, stored as a
// new feature of the chosen layer.
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.map.layer.BaseLayer;
import app.sketch.tool.SketchErrorType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class BufferSketch extends SketchOperation {
    private final MapControl mapControl;
    private final Object record;
    private final BaseLayer layer;
    private final double distance;
    private final int type;

    public BufferSketch(MapControl mapControl, Object record, BaseLayer layer, double distance, int type) {
        this.mapControl = mapControl;
        this.record = record;
        this.layer = layer;
        this.distance = distance;
        this.type = type;
        this.sketchType = SketchType.SketchSimplePolygon;
    }

    @Override
    public boolean canFinish(List<GeoPoint> points) {
        return geometryOf(record) != null && distance > 0;
    }

    /** The buffer of g at distance metres; geographic input is buffered in its three-degree zone. */
    public static Geometry2 buffer(Geometry2 g, double distance, int capStyle) {
        CoordinateSystem cs = g.getCoordinateSystem();
        Geometry2 work = g.copy();
        CoordinateSystem zone = null;
        if (cs != null && cs.isGeographic()) {
            zone = CoordinateSystem.createZoned(g.getEnvelope().getCenter().getX(), 0, ZoneType.ZoneType3, false);
            CoordinateSystem.createTransform(cs, zone).apply(work);
        }
        BufferParameters bp = new BufferParameters();
        bp.setEndCapStyle(capStyle >= 1 && capStyle <= 3 ? capStyle : BufferParameters.CAP_ROUND);
        Geometry b = BufferOp.bufferOp(work.toJts(), distance, bp);
        Geometry2 out = fromJts(b, zone != null ? zone : cs);
        if (zone != null) CoordinateSystem.createTransform(zone, cs).apply(out);
        return out;
    }

    @Override
    public int finish(List<GeoPoint> points) {
        Geometry2 g = geometryOf(record);
        if (g == null) return error(SketchErrorType.SketchInvalidGeometry);
        Geometry2 out = buffer(g, distance, type);
        String name = layer == null ? "" : layer.getLayerName();
        succeed(list(out), new String[]{saveNew(layer, out), name, name});
        if (mapControl != null) mapControl.refresh();
        return ok();
    }
}
