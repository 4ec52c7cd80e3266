// Stand-in for the map engine's undoable sketch edit: adds, removes or reverses points of the live
// sketch list; the edit is done when made, and undo/redo replay it.
package app.gis.mobile.map.core.engine.edit.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.geometry.GeoPoint;
import com.draderio.base.undo.UndoManager;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import measure.unit.MeasureType;

public class SketchAction implements UndoManager.Action {
    /** Every edit made since the last clear, oldest first. */
    public static final List<SketchAction> history = new ArrayList<>();

    private static final int ADD = 0;
    private static final int ROLLBACK = 1;
    private static final int REVERSE = 2;

    private final int kind;
    private final List<GeoPoint> points;
    private final List<GeoPoint> changed;
    private final MapControl mapControl;
    private MeasureType measureType;

    private SketchAction(int kind, List<GeoPoint> changed, List<GeoPoint> points, MapControl mapControl) {
        this.kind = kind;
        this.changed = changed;
        this.points = points;
        this.mapControl = mapControl;
        history.add(this);
    }

    public static SketchAction addPoint(GeoPoint p, List<GeoPoint> points, MapControl mapControl) {
        return addPoints(Collections.singletonList(p), points, mapControl);
    }

    public static SketchAction addPoints(List<GeoPoint> add, List<GeoPoint> points, MapControl mapControl) {
        SketchAction a = new SketchAction(ADD, new ArrayList<>(add), points, mapControl);
        a.redo();
        return a;
    }

    /** Removes the last point. */
    public static SketchAction rollback(List<GeoPoint> points, MapControl mapControl) {
        List<GeoPoint> last = new ArrayList<>();
        if (!points.isEmpty()) last.add(points.get(points.size() - 1));
        SketchAction a = new SketchAction(ROLLBACK, last, points, mapControl);
        a.redo();
        return a;
    }

    public static SketchAction reverse(List<GeoPoint> points, MapControl mapControl) {
        SketchAction a = new SketchAction(REVERSE, new ArrayList<>(), points, mapControl);
        a.redo();
        return a;
    }

    public void setMeasureType(MeasureType type) {
        this.measureType = type;
    }

    public MeasureType getMeasureType() {
        return measureType;
    }

    private void add() {
        points.addAll(changed);
    }

    private void remove() {
        for (int i = 0; i < changed.size() && !points.isEmpty(); i++) points.remove(points.size() - 1);
    }

    @Override
    public void redo() {
        if (kind == ADD) add();
        else if (kind == ROLLBACK) remove();
        else Collections.reverse(points);
        if (mapControl != null) mapControl.postInvalidate();
    }

    @Override
    public void undo() {
        if (kind == ADD) remove();
        else if (kind == ROLLBACK) add();
        else Collections.reverse(points);
        if (mapControl != null) mapControl.postInvalidate();
    }
}
