// Stand-in for the map engine's split: a sketched line cuts a polygon (or a line) into parts, stored in the record's table.
package app.gis.mobile.map.core.engine.sketch.operation;

import java.util.ArrayList;
import java.util.List;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.sketch.tool.SketchErrorType;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;

public class SplitSketch extends SketchOperation {
    protected final MapControl mapControl;
    protected final Object record;
    protected final Geometry2 target;

    public SplitSketch(MapControl mapControl, Object record, Geometry2 target, SketchType type) {
        this.mapControl = mapControl;
        this.record = record;
        this.target = target;
        this.sketchType = type;
    }

    public Object getRecord() { return record; }

    /** The parts of target cut by the splitter (both in target's system); one part when they do not cross. */
    public static List<Geometry> split(Geometry target, Geometry splitter) {
        List<Geometry> out = new ArrayList<>();
        if (target.getDimension() == 2) {
            Polygonizer pz = new Polygonizer();
            pz.add(target.getBoundary().union(splitter));
            for (Object o : pz.getPolygons()) {
                Polygon p = (Polygon) o;
                if (target.contains(p.getInteriorPoint())) out.add(p);
            }
        } else {
            Geometry d = target.difference(splitter);
            for (int i = 0; i < d.getNumGeometries(); i++) out.add(d.getGeometryN(i));
        }
        return out;
    }

    protected Geometry splitterOf(List<GeoPoint> points) {
        return toGeometry(SketchType.SketchSimplePolyline, points, target.getCoordinateSystem()).toJts();
    }

    @Override
    public int finish(List<GeoPoint> points) {
        if (target == null) return error(SketchErrorType.SketchInvalidGeometry);
        List<Geometry> parts = split(target.toJts(), splitterOf(points));
        if (parts.size() < 2) return error(SketchErrorType.SketchNoIntersection);
        List<Geometry2> gs = new ArrayList<>();
        CoordinateSystem cs = target.getCoordinateSystem();
        for (Geometry g : parts) gs.add(fromJts(g, cs));
        store(gs);
        succeed(gs, new String[]{"", "", ""});
        if (mapControl != null) mapControl.refresh();
        return ok();
    }

    /** The record keeps the first part; each further part is stored as a new record of its table. */
    protected void store(List<Geometry2> gs) {
        if (record instanceof com.draderio.core.data.table.CheckErrorRecord) {
            com.draderio.core.data.table.CheckErrorRecord r = (com.draderio.core.data.table.CheckErrorRecord) record;
            com.draderio.core.data.table.TableInfo table = com.draderio.core.data.table.ConfigManager.getInstance().getTable(r.getTableName());
            r.setGeometry(gs.get(0));
            table.save(r);
            for (int i = 1; i < gs.size(); i++) {
                com.draderio.core.data.table.CheckErrorRecord part = new com.draderio.core.data.table.CheckErrorRecord(r.getTableName());
                part.setGeometry(gs.get(i));
                table.save(part);
            }
        }
    }
}
