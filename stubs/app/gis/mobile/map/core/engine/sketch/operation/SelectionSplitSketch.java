// Stand-in for the map engine's split by a selected feature: each target is cut by the selected
// feature's outline (or line).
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

public class SelectionSplitSketch extends SketchOperation {
    private final MapControl mapControl;
    private final List<?> records;
    private final List<Geometry2> targets;
    private final Geometry2 splitter;

    public SelectionSplitSketch(MapControl mapControl, List<?> records, List<Geometry2> targets, SketchType type, Geometry2 splitter) {
        this.mapControl = mapControl;
        this.records = records;
        this.targets = targets;
        this.sketchType = type;
        this.splitter = splitter;
    }

    public List<?> getRecords() { return records; }

    @Override
    public boolean canFinish(List<GeoPoint> points) {
        return splitter != null && targets != null && !targets.isEmpty();
    }

    @Override
    public int finish(List<GeoPoint> points) {
        List<Geometry2> out = new ArrayList<>();
        for (Geometry2 t : targets) {
            Geometry2 s = splitter.copy();
            CoordinateSystem.createTransform(s.getCoordinateSystem(), t.getCoordinateSystem()).apply(s);
            Geometry cut = s.toJts().getDimension() == 2 ? s.toJts().getBoundary() : s.toJts();
            List<Geometry> parts = SplitSketch.split(t.toJts(), cut);
            if (parts.size() < 2) continue;
            for (Geometry g : parts) out.add(fromJts(g, t.getCoordinateSystem()));
        }
        if (out.isEmpty()) return error(SketchErrorType.SketchNoIntersection);
        succeed(out, new String[]{"", "", ""});
        if (mapControl != null) mapControl.refresh();
        return ok();
    }
}
