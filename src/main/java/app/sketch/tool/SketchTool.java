/*
 * Collects map points into a sketch, hands the finished sketch to a SketchOperation and reports
 * progress through SketchEvent posts on the default EventBus. Points arrive through the
 * PointCollector and touch callbacks, through commands sent to handleCommand, or through
 * addPointDirect and addPoints. Apart from single-point sketches, each change to the shared points
 * list is recorded as a SketchAction on the UndoManager, so undo, redo, rollback and reverse
 * replay through the same history. The start methods and setOperation pick the operation and set
 * sketchType or measureType, and draw reads these to choose how the list is rendered. onAttach
 * must run before any input arrives, because it wires the point collector to this tool and creates
 * the UndoManager.
 */
package app.sketch.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.TableInfo;
import com.draderio.base.undo.UndoManager;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import app.gis.mobile.map.core.engine.edit.action.SketchAction;
import geo.map.core.engine.api.model.event.SketchEvent;
import workspace.model.Feature;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.map.geometry.util.GeoUtils;
import app.map.layer.FeatureLayer;
import gis.map.sdk.core.engine.data.tool.mode.SketchType;
import app.map.layer.MapLayer;
import app.map.overlay.BufferOverlay;
import app.map.symbol.MathUtil;
import app.gis.mobile.map.core.engine.render.SketchRenderer;
import app.map.data.FeatureRecord;
import app.map.draw.MeasureLabelDrawer;
import gis.map.engine.core.api.geo.tool.base.Overlay;
import lib.gis.map.engine.base.core.draw.touch.Touchable;
import app.gis.mobile.map.core.engine.sketch.operation.BufferSketch;
import app.gis.mobile.map.core.engine.sketch.operation.CopySketch;
import app.gis.mobile.map.core.engine.sketch.operation.LayerSketch;
import app.gis.mobile.map.core.engine.sketch.operation.MeasureSketch;
import app.gis.mobile.map.core.engine.sketch.operation.SelectionSplitSketch;
import app.gis.mobile.map.core.engine.sketch.operation.SketchOperation;
import app.gis.mobile.map.core.engine.sketch.operation.SplitSketch;
import app.gis.mobile.map.core.engine.sketch.operation.TrimSketch;
import gesture.event.TouchEvent;
import gesture.listener.TouchListener;
import measure.unit.MeasureType;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.SnapHelper;

/**
 * Serves as a map overlay that paints the live sketch and as the listener for point-collector and
 * touch callbacks. Its fields hold the state of one sketch session, which finishOperation,
 * cancelSketch and clearAll reset.
 */
public class SketchTool extends Overlay implements Touchable, PointCollectorListener, TouchListener {
    /**
     * Set from the current operation; when it is non-null, draw uses it and ignores measureType.
     */
    private SketchType sketchType;
    /**
     * Set for measure sketches and for line and polygon layers, and copied onto each SketchAction
     * this class creates.
     */
    private MeasureType measureType;
    private MapControl mapControl;
    private PointCollector pointCollector;
    /**
     * Every input callback and most commands do nothing while this is false; the start methods,
     * setOperation and setActive set it.
     */
    private boolean active;
    /**
     * Stays null until onAttach creates it, which is why clearEdits checks for null.
     */
    private UndoManager undoManager;
    /**
     * onPointPreview sets 1, 2, 5 or 6 and onTouchPoint sets 9; onTouchPoint skips adding while it
     * is 5, and onTouchUp adds the lift point only when it is 3.
     */
    private int touchState;
    /**
     * Becomes null whenever setSnapEnabled(false) runs, which happens at the start of every
     * command.
     */
    private SketchInputMode inputMode;
    /**
     * The sketch vertices; getPoints returns this same list, and the undo actions, the label
     * drawer and buffer overlays are handed it too.
     */
    private List<GeoPoint> points = new ArrayList();
    private boolean freehandEnabled = false;
    public SketchPointListener listener;
    /**
     * Records whether the last readiness event posted was 1 (enough points) rather than 0, so
     * updateButtons posts only when readiness changes.
     */
    private boolean pointsReady = false;
    private GeometryType geometryType = GeometryType.GeometryTypeUnknown;
    /**
     * Null means the sketch has no vertex yet; it decides when event 8 is posted and is the anchor
     * for the freehand proximity test.
     */
    private GeoPoint lastPoint;
    private SketchOperation operation;
    private SketchRenderer renderer;
    /**
     * A screen-pixel radius around the last vertex; a press previewed inside it switches to
     * freehand input.
     */
    private double freehandDistance;
    /**
     * Minimum on-screen spacing between vertices while drawing freehand.
     */
    private double minPointDistance;
    /**
     * Last streamed point accepted by shouldAddPoint; together with lastPointTime it throttles the
     * stream.
     */
    private GeoPoint previousPoint;
    private long lastPointTime;
    private float distanceThreshold;
    private float timeThreshold;
    private boolean reversed = true;
    /**
     * -1 means off; 0 keeps only the newest vertex and draws it as a point; 1 draws a polyline and
     * needs two vertices; any other value than -1 also makes finishSketch read points back from
     * BufferOverlay layers.
     */
    private int snapMode = -1;

    public void setTouchShown(boolean touchShown) {
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns 0 for a null list or one with fewer than two points. All points are brought into the
     * first point's coordinate system, laid into an mzPath, and the path length is measured with
     * ZoneType3.
     */
    public static double computeLength(List<GeoPoint> list, boolean closed) {
        double length = 0.0D;
        if (list != null && list.size() >= 2) {
            mzPath path = new mzPath();
            GeoPoint geoPoint = list.get(0);
            CoordinateSystem coordinateSystem = geoPoint.getCoordinateSystem();
            double[] dArr = toCoordinates(coordinateSystem, list);

            // The flat array holds x then y for each point, so point i sits at indices 2i and
            // 2i+1; three points give six doubles read as (0,1), (2,3), (4,5).
            for (int i = 0; i < dArr.length / 2; i++) {
                int j = i * 2;
                path.addPoint(dArr[j], dArr[j + 1]);
            }

            // Closing repeats the first vertex; for A, B, C the path becomes A, B, C, A and its
            // length includes the C to A edge.
            if (closed) {
                path.addPoint(dArr[0], dArr[1]);
            }

            path.setSrid(coordinateSystem.getSrid());
            length = path.getLength(ZoneType.ZoneType3.getValue());
        }

        return length;
    }

    /**
     * Builds a single-ring polygon in the first point's coordinate system and measures its area
     * through the PolygonFeature that GeoUtils.toGeometry makes from it.
     */
    public static double computeArea(List<GeoPoint> list) {
        mzRing ring = new mzRing();
        mzPolygon polygon = new mzPolygon();
        // Two points or fewer enclose no area, so 0 is returned before any conversion work.
        if (list.size() <= 2) {
            return 0.0D;
        } else {
            GeoPoint geoPoint = list.get(0);
            CoordinateSystem coordinateSystem = geoPoint.getCoordinateSystem();
            double[] dArr = toCoordinates(coordinateSystem, list);

            for (int i = 0; i < dArr.length / 2; i++) {
                int j = i * 2;
                ring.addPoint(dArr[j], dArr[j + 1]);
            }

            ring.setSrid(coordinateSystem.getSrid());
            polygon.setSrid(coordinateSystem.getSrid());
            polygon.addRing(ring);
            double area = 0.0D;
            Geometry2 geometry2 = GeoUtils.toGeometry(polygon);
            // If the conversion gives anything other than a PolygonFeature, the area stays 0.
            if (geometry2 instanceof PolygonFeature) {
                area = ((PolygonFeature) geometry2).getArea(ZoneType.ZoneType3);
            }

            return area;
        }
    }

    /**
     * Adds one vertex in a way that depends on the operation. On a point layer the vertex is
     * appended and the sketch finishes at once. Other single-point operations replace the only
     * vertex with no undo entry. All remaining operations record the change as an undoable
     * SketchAction. Afterwards, snap-mode trimming and buffer-overlay updates apply in every case.
     */
    private void addPoint(GeoPoint geoPoint) {
        boolean firstPoint = false;
        // One tap completes a point feature; the finish command goes through handleCommand, so it
        // depends on active being true.
        if (this.operation instanceof LayerSketch && ((LayerSketch) this.operation).type == SketchType.SketchSimplePoint) {
            this.points.add(geoPoint);
            this.handleCommand("CommandSketchFinish");
        } else if (this.operation.getSketchType() == SketchType.SketchSimplePoint) {
            this.points.clear();
            this.points.add(geoPoint);
            if (this.listener != null) {
                this.listener.onPoint(geoPoint);
            }

            this.mapControl.refresh();
        } else {
            // Read lastPoint before it is overwritten to know whether this is the first vertex of
            // the sketch.
            if (this.lastPoint == null) {
                firstPoint = true;
            }

            this.lastPoint = geoPoint;
            UndoManager undoManager = this.undoManager;
            // points is not changed here directly; the list is handed to SketchAction.addPoint,
            // and the pushed action is what undo and redo later replay.
            SketchAction sketchAction = SketchAction.addPoint(geoPoint, this.points, this.mapControl);
            sketchAction.setMeasureType(this.measureType);
            undoManager.push(sketchAction);
            this.fireCommandEvent(6, true);
            // Adding can only raise the count, so the readiness check is needed only while not yet
            // ready.
            if (!this.pointsReady) {
                this.updateButtons();
            }

            this.mapControl.refresh();
            // Event 8 with enabled false marks that the sketch has started; updateLastPoint posts
            // it with enabled true once the list empties again.
            if (firstPoint) {
                EventBus eventBus = EventBus.getDefault();
                SketchEvent firstPointEvent = new SketchEvent(8);
                firstPointEvent.setEnabled(false);
                eventBus.post(firstPointEvent);
            }
        }

        // Snap mode 0 keeps only the latest point
        if (this.snapMode == 0) {
            this.points.clear();
            this.points.add(geoPoint);
        }

        // This runs after the undo action, so in snap mode 0 the list is cut back to the new
        // vertex; each BufferOverlay then gets the current list as its source points.
        if (this.snapMode != -1) {
            List<MapLayer> layers = this.mapControl.getGeoMap().getLayers();

            for (MapLayer mapLayer : layers) {
                if (mapLayer instanceof BufferOverlay) {
                    ((BufferOverlay) mapLayer).setSourcePoints(this.points);
                }
            }
        }

    }

    /**
     * Used by the screen-center command; it snaps or picks a point only while the tool is active.
     */
    private void refresh() {
        if (this.active) {
            this.collectSnapPoint();
        }
    }

    /**
     * Offers the snap helper the last vertex (null when the sketch is empty), all vertices and the
     * screen position of the map center; the helper fills list with any snapped points. If
     * snapping succeeds, a point layer takes only the first result and other sketches add them all
     * as one undoable step. If snapping fails, the collector's current point is added instead. A
     * successful snap with an empty list adds nothing.
     */
    private void collectSnapPoint() {
        List<GeoPoint> list = new ArrayList();
        GeoPoint geoPoint = null;
        if (this.points.size() > 0) {
            geoPoint = this.points.get(this.points.size() - 1);
        }

        SnapHelper snapHelper = this.mapControl.getSnapHelper();
        MapControl mapControl = this.mapControl;
        if (snapHelper.snap(geoPoint, this.points, mapControl.toScreenPoint(mapControl.getCenterPoint()), list)) {
            if (list.size() > 0) {
                if (this.geometryType.equals(GeometryType.GeometryTypePoint)) {
                    this.addPoint(list.get(0));
                } else {
                    this.addSnapPoints(list);
                }
            }
        } else {
            this.addPoint(this.pointCollector.getCurrentPoint());
        }

    }

    /**
     * Syncs lastPoint with the list after undo, redo or rollback and posts the same event 8 that
     * addPoint posts. An empty list posts enabled true; a list that becomes non-empty while
     * lastPoint was null, for example a redo after undoing everything, posts enabled false.
     */
    private void updateLastPoint() {
        if (this.points.size() == 0) {
            this.lastPoint = null;
            EventBus eventBus = EventBus.getDefault();
            SketchEvent sketchEvent = new SketchEvent(8);
            sketchEvent.setEnabled(true);
            eventBus.post(sketchEvent);
        } else {
            if (this.lastPoint == null) {
                EventBus eventBus = EventBus.getDefault();
                SketchEvent firstPointEvent = new SketchEvent(8);
                firstPointEvent.setEnabled(false);
                eventBus.post(firstPointEvent);
            }

            this.lastPoint = this.points.get(this.points.size() - 1);
        }

    }

    private void clearCache() {
        this.cache.clear();
    }

    /**
     * Lets the operation clean up if it agrees, drops freehand listening, then clears vertices,
     * undo history and the shared SketchAction history. Readiness is reset, and collector input is
     * started and then stopped on this listener. active stays true, so the same operation can take
     * a new sketch.
     */
    private void cancelSketch() {
        if (this.active) {
            if (this.operation.canCancel(this.points)) {
                this.operation.cancel(this.points);
            }

            if (this.freehandEnabled) {
                this.freehandEnabled = false;
                this.mapControl.removeTouchListener(this);
            }

            this.lastPoint = null;
            this.points.clear();
            // Runs after the list is cleared, so event 0 is posted if the sketch had been ready.
            this.updateButtons();
            SketchAction.history.clear();
            this.undoManager.clear();
            this.pointCollector.startTouchInput(this);
            this.pointCollector.stopCollecting(this);
            this.setSnapEnabled(false);
        }
    }

    /**
     * In snap mode the vertices to finish are the result points of the BufferOverlay layers, and
     * when several exist the last one in layer order wins; otherwise the sketch list is used. An
     * empty source ends the call silently. The points are moved into the map's coordinate system
     * in place, so the GeoPoint objects themselves change.
     */
    private void finishSketch() {
        if (this.active) {
            List<GeoPoint> toBeChecked = new ArrayList();
            if (this.snapMode != -1) {
                List<MapLayer> layers = this.mapControl.getGeoMap().getLayers();

                for (MapLayer mapLayer : layers) {
                    if (mapLayer instanceof BufferOverlay) {
                        toBeChecked = ((BufferOverlay) mapLayer).getResultPoints();
                    }
                }
            } else {
                toBeChecked = this.points;
            }

            CoordinateSystem mapCoordSys = this.mapControl.getGeoMap().getCoordinateSystem();
            int size = toBeChecked.size();
            if (size != 0) {
                // One scratch pair is reused for every point, since transform writes the result
                // back into the array it is given.
                double[] coord = new double[2];

                // Bring every point into the map's coordinate system
                for (int i = 0; i < size; ++i) {
                    GeoPoint pt = toBeChecked.get(i);
                    coord[0] = pt.getX();
                    coord[1] = pt.getY();
                    CoordinateSystem coordSys = pt.getCoordinateSystem();
                    // Only points whose SRID differs from the map's are transformed; afterwards
                    // the point carries the map's coordinate system, so a second finish attempt
                    // leaves it unchanged.
                    if (coordSys.getSrid() != mapCoordSys.getSrid()) {
                        CoordinateSystem.getTransformation(coordSys, mapCoordSys).transform(coord);
                        pt.setX(coord[0]);
                        pt.setY(coord[1]);
                        pt.setCoordinateSystem(mapCoordSys);
                    }
                }

                // If the operation refuses the points, nothing is posted and the sketch stays as
                // it is.
                if (this.operation.canFinish(toBeChecked)) {
                    // Success goes through finishOperation, which posts event 2 and resets the
                    // sketch; any other result posts event 4 with the error type and keeps the
                    // vertices for correction.
                    SketchErrorType errorType = SketchErrorType.fromResult(this.operation.finish(toBeChecked));
                    switch (errorType) {
                        case SketchSuccessfull:
                            this.finishOperation(this.operation);
                            break;
                        default:
                            EventBus eventBus = EventBus.getDefault();
                            SketchEvent sketchEvent = new SketchEvent(4);
                            sketchEvent.setErrorType(errorType);
                            eventBus.post(sketchEvent);
                    }
                }
            }
        }
    }

    /**
     * Removes the last vertex through an undoable rollback action rather than editing the list
     * directly, so a later redo can restore it.
     */
    private void rollbackSketch() {
        if (this.active) {
            if (this.points.size() > 0) {
                UndoManager undoManager = this.undoManager;
                SketchAction sketchAction = SketchAction.rollback(this.points, this.mapControl);
                sketchAction.setMeasureType(this.measureType);
                undoManager.push(sketchAction);
                this.fireCommandEvent(6, true);
                this.updateLastPoint();
                // Removing can only lower the count, so readiness is rechecked only while it is
                // set.
                if (this.pointsReady) {
                    this.updateButtons();
                }

                this.mapControl.refresh();
            }
        }
    }

    /**
     * Uses the first selected feature as the cutter: every feature of featureLayer that intersects
     * its geometry is queried, re-read from the layer table by primary key, and passed with its
     * geometry to a polyline SelectionSplitSketch. When the operation accepts the current
     * vertices, it is run at once with a null point list. On success event 2 carries the result;
     * on failure event 4 carries the error and false is returned.
     */
    public boolean startSelectionSplit(FeatureLayer featureLayer, MapControl mapControl) {
        this.mapControl = mapControl;
        this.pointCollector = mapControl.getPointCollector();
        FeatureRecord checkedFeature = mapControl.getGeoMap().getSelectedFeatures().get(0);
        CheckErrorRecord checkInfo = checkedFeature.getRecord();
        this.measureType = null;
        this.sketchType = null;
        RunLogger.log("正在进行选择要素分割操作，表名[" + checkInfo.getTableName() + "]，主键值[" + checkInfo.getKeyName() + "=" + checkInfo.getKeyValue() + "]");
        List<Feature> targetFeatures = FeatureQuery.queryIntersecting(featureLayer, (Geometry2) checkInfo.getGeometry());
        List<CheckErrorRecord> checkInfos = new ArrayList();
        List<Geometry2> geometry2s = new ArrayList();

        for (Feature feature : targetFeatures) {
            TableInfo table = featureLayer.getTable();
            if (table != null) {
                // Only the first row of each key lookup is used; a layer without a table or a row
                // that comes back null is skipped, so the lists can be shorter than
                // targetFeatures.
                CheckErrorRecord selectedInfo = table.query("*", "pk_uid=" + feature.getId()).getRecord(0);
                if (selectedInfo != null) {
                    checkInfos.add(selectedInfo);
                    geometry2s.add((Geometry2) selectedInfo.getGeometry());
                }
            }
        }

        this.operation = new SelectionSplitSketch(this.mapControl, checkInfos, geometry2s, SketchType.SketchSimplePolyline, (Geometry2) checkInfo.getGeometry());
        this.setSketchType(this.operation.getSketchType());
        this.active = true;
        this.pointsReady = false;
        if (this.operation.canFinish(this.points)) {
            SketchErrorType errorType = SketchErrorType.fromResult(this.operation.finish(null));
            switch (errorType) {
                case SketchSuccessfull:
                    SketchEvent successEvent = new SketchEvent(2);
                    successEvent.setData((SketchEvent.SketchEventData) this.operation.getResult());
                    EventBus.getDefault().post(successEvent);
                    break;
                default:
                    EventBus eventBus = EventBus.getDefault();
                    SketchEvent errorEvent = new SketchEvent(4);
                    errorEvent.setErrorType(errorType);
                    eventBus.post(errorEvent);
                    return false;
            }
        }

        return true;
    }

    /**
     * Starts a touch sketch: the tool registers for raw touch events so the touch-up handling can
     * run, and the first vertex is added and marked on the map.
     */
    @Override
    public void onStartPoint(GeoPoint geoPoint) {
        if (this.active) {
            this.mapControl.addTouchListener((TouchListener) this);
            this.addPoint(geoPoint);
            this.mapControl.showPoint(geoPoint);
        }
    }

    /**
     * Unlike cancelSketch, it skips the active check and the operation's cancel, and it leaves the
     * input mode alone; it empties the vertices and both histories and updates readiness.
     */
    public void clearAll() {
        this.lastPoint = null;
        this.points.clear();
        SketchAction.history.clear();
        this.clearEdits();
        this.updateButtons();
        this.mapControl.redraw();
    }

    public void addPointDirect(GeoPoint geoPoint) {
        this.addPoint(geoPoint);
    }

    /**
     * canRedo is read before redoing; event 6 is posted when there was nothing to redo or when
     * nothing can be undone afterwards. With one redoable step, couldRedo is true and canUndo is
     * then true, so no event is posted.
     */
    public void redo() {
        if (this.active) {
            boolean couldRedo = this.undoManager.canRedo();
            this.undoManager.redo();
            this.fireCommandEvent(6, !couldRedo || !this.undoManager.canUndo());
            this.updateButtons();
            this.updateLastPoint();
            this.mapControl.redraw();
        }
    }

    /**
     * Mirrors redo with event 5: it is posted only when there was nothing to undo or when nothing
     * can be redone afterwards.
     */
    public void undo() {
        if (this.active) {
            boolean couldUndo = this.undoManager.canUndo();
            this.undoManager.undo();
            this.fireCommandEvent(5, !couldUndo || !this.undoManager.canRedo());
            this.updateLastPoint();
            this.updateButtons();
            this.mapControl.redraw();
        }
    }

    /**
     * Starts a length-measuring sketch; sketchType is cleared so draw takes the measure branch and
     * paints a polyline. The label drawer is given the live points list, so its labels follow
     * later edits.
     */
    public boolean startMergeLine() {
        RunLogger.log("正在进行合并线图层操作");
        this.sketchType = null;
        this.operation = new MeasureSketch(MeasureType.MeasureLength);
        this.clearCache();
        this.setOperationDrawer(new MeasureLabelDrawer(this.points, this.operation.getMeasureType()));
        this.setMeasureType(this.operation.getMeasureType());
        this.active = true;
        this.pointsReady = false;
        return true;
    }

    /**
     * Same setup as startMergeLine with MeasureAreaAndLength, which draw renders as an area.
     */
    public boolean startMergeArea() {
        RunLogger.log("正在进行合并面操作");
        this.sketchType = null;
        this.operation = new MeasureSketch(MeasureType.MeasureAreaAndLength);
        this.clearCache();
        this.setOperationDrawer(new MeasureLabelDrawer(this.points, this.operation.getMeasureType()));
        this.setMeasureType(this.operation.getMeasureType());
        this.active = true;
        this.pointsReady = false;
        return true;
    }

    /**
     * Returns true even when the tool is inactive and nothing was cancelled.
     */
    public boolean cancel() {
        this.cancelSketch();
        return true;
    }

    public void clearEdits() {
        if (this.undoManager != null) {
            this.undoManager.clear();
        }

    }

    public List<GeoPoint> getPoints() {
        return this.points;
    }

    /**
     * The vertex count needed for readiness is 3 for polygon layers, 2 for line layers and 1
     * otherwise; snap mode 0 forces 1 and snap mode 1 forces 2. Event 1 is posted when the count
     * first reaches the threshold and event 0 when it falls below it. For example, on a polygon
     * layer the third vertex posts 1, and a rollback to two vertices posts 0.
     */
    public void updateButtons() {
        int pointSize = this.points.size();
        int enoughCount = 1;
        if (this.operation instanceof LayerSketch) {
            if (((LayerSketch) this.operation).type == SketchType.SketchSimplePolygon) {
                enoughCount = 3;
            } else if (((LayerSketch) this.operation).type == SketchType.SketchSimplePolyline) {
                enoughCount = 2;
            } else {
                enoughCount = 1;
            }
        }

        if (this.snapMode == 0) {
            enoughCount = 1;
        } else if (this.snapMode == 1) {
            enoughCount = 2;
        }

        if (pointSize >= enoughCount && !this.pointsReady) {
            this.pointsReady = true;
            EventBus.getDefault().post(new SketchEvent(1));
        } else if ((pointSize == 0 || pointSize <= enoughCount - 1) && this.pointsReady) {
            this.pointsReady = false;
            EventBus.getDefault().post(new SketchEvent(0));
        }

    }

    /**
     * Only acts in freehand mode. It measures the on-screen distance from the last vertex to the
     * previewed point; for example, vertices at (100,100) and (103,104) are 5 pixels apart. Closer
     * than freehandDistance switches input to freehand drawing (state 5); farther gives state 6;
     * with no vertex yet the state is 1.
     */
    @Override
    public void onPointPreview(GeoPoint geoPoint) {
        if (this.freehandEnabled) {
            this.mapControl.getCenterPoint();
            System.currentTimeMillis();
            if (this.lastPoint != null) {
                this.touchState = 2;
                PointF lastScreenPoint = this.mapControl.toScreenPoint(this.lastPoint);
                PointF screenPoint = this.mapControl.toScreenPoint(geoPoint);
                float deltaX = screenPoint.x - lastScreenPoint.x;
                float deltaY = screenPoint.y - lastScreenPoint.y;
                // A press close to the last point switches to freehand drawing
                if (Math.sqrt((double) (deltaX * deltaX + deltaY * deltaY)) < this.freehandDistance) {
                    this.inputMode = SketchTool.SketchInputMode.SketchFreehandPoint;
                    this.mapControl.setFreehandMode(true);
                    this.touchState = 5;
                } else {
                    this.touchState = 6;
                }
            } else {
                this.touchState = 1;
            }
        }

    }

    // Accepts a streamed point only after both the time and the distance threshold are exceeded
    private boolean shouldAddPoint(GeoPoint point) {
        // The first point of a stream is always accepted and starts the clock and distance
        // reference.
        if (this.previousPoint == null) {
            this.previousPoint = point;
            this.lastPointTime = System.currentTimeMillis();
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            // The time threshold is in seconds and the clock in milliseconds; with the default 0.1
            // a point must come more than 100 ms after the last accepted one, and also lie beyond
            // distanceThreshold from it.
            boolean deltaTime = currentTime - this.lastPointTime > this.timeThreshold * 1000.0F;
            boolean deltaDistance = distance(point, this.previousPoint) > (double) this.distanceThreshold;
            boolean isSatisfy = deltaTime && deltaDistance;
            // The reference moves only when a point is accepted, so slow drift keeps adding up
            // against the last accepted point until it passes both limits.
            if (isSatisfy) {
                this.lastPointTime = currentTime;
                this.previousPoint = point;
            }

            return isSatisfy;
        }
    }

    // Flattens the points into an x/y array in the given coordinate system
    private static double[] toCoordinates(CoordinateSystem coordinateSystem, List<GeoPoint> list) {
        int size = list.size();
        double[] coordinates = new double[size * 2];

        for (int i = 0; i < size; ++i) {
            GeoPoint geoPoint = list.get(i);
            CoordinateSystem pointCoordinateSystem = geoPoint.getCoordinateSystem();
            double[] coordinate = new double[]{geoPoint.getX(), geoPoint.getY()};
            // Points already in the target SRID are copied unchanged; others are transformed into
            // a fresh pair, so the source points are left unchanged.
            if (pointCoordinateSystem.getSrid() != coordinateSystem.getSrid()) {
                CoordinateSystem.getTransformation(pointCoordinateSystem, coordinateSystem).transform(coordinate);
            }

            int j = i * 2;
            coordinates[j] = coordinate[0];
            coordinates[j + 1] = coordinate[1];
        }

        return coordinates;
    }

    /**
     * GPS stream input: each fix is thinned by shouldAddPoint before being added and shown on the
     * map.
     */
    @Override
    public void onStreamPoint(GeoPoint geoPoint) {
        if (this.active) {
            if (this.shouldAddPoint(geoPoint)) {
                this.addPoint(geoPoint);
                this.mapControl.showPoint(geoPoint);
            }

        }
    }

    /**
     * Disabling clears the input mode; either way the map's freehand mode follows the flag.
     * handleCommand calls it with false before every command.
     */
    private void setSnapEnabled(boolean enabled) {
        if (!enabled) {
            this.inputMode = null;
        }

        this.mapControl.setFreehandMode(enabled);
    }

    /**
     * Distance between the two points as computed by GeoUtils on their converted forms, in the
     * units that GeoUtils returns.
     */
    private static double distance(GeoPoint geoPoint1, GeoPoint geoPoint2) {
        return GeoUtils.distance(GeoUtils.toPoint(geoPoint1), GeoUtils.toPoint(geoPoint2));
    }

    public boolean hasPoints() {
        return this.points.size() > 0;
    }

    /**
     * Installs an operation and activates the tool; the vertices and readiness flag are left as
     * they are, which is why the start methods reset pointsReady themselves.
     */
    public boolean setOperation(SketchOperation operation) {
        this.cache.clear();
        this.operation = operation;
        this.setSketchType(operation.getSketchType());
        this.active = true;
        return true;
    }

    /**
     * Adds all snapped points as one SketchAction, so a single undo removes them together, and the
     * last one becomes lastPoint. It expects a non-empty list; collectSnapPoint calls it only with
     * one. Event 6 is posted only when the history had nothing to undo before this push.
     */
    private void addSnapPoints(List<GeoPoint> geoPoints) {
        boolean firstPoint = this.lastPoint == null;
        int index = geoPoints.size() - 1;
        this.lastPoint = geoPoints.get(index);
        boolean enabled = !this.undoManager.canUndo();
        UndoManager undoManager = this.undoManager;
        SketchAction sketchAction = SketchAction.addPoints(geoPoints, this.points, this.mapControl);
        sketchAction.setMeasureType(this.measureType);
        undoManager.push(sketchAction);
        this.fireCommandEvent(6, enabled);
        if (!this.pointsReady) {
            this.updateButtons();
        }

        if (firstPoint) {
            EventBus eventBus = EventBus.getDefault();
            SketchEvent firstPointEvent = new SketchEvent(8);
            firstPointEvent.setEnabled(false);
            eventBus.post(firstPointEvent);
        }

        this.mapControl.redraw();
    }

    /**
     * Maps the layer's geometry type to a LayerSketch. Point and multipoint layers get
     * single-point sketches that finish on each tap, lines get polylines measured by length, and
     * polygons get polygons measured by area. The layer's type is kept in geometryType for
     * snapping.
     */
    public boolean startNewLayer(FeatureLayer featureLayer) {
        RunLogger.log("正在进行新建图层操作,图层名[" + featureLayer.getName() + "]");
        this.measureType = null;
        switch (featureLayer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                this.operation = new LayerSketch(this.mapControl, SketchType.SketchSimplePoint, featureLayer);
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                this.operation = new LayerSketch(this.mapControl, SketchType.SketchSimplePolyline, featureLayer);
                this.measureType = MeasureType.MeasureLength;
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                this.operation = new LayerSketch(this.mapControl, SketchType.SketchSimplePolygon, featureLayer);
                this.measureType = MeasureType.MeasureArea;
        }

        this.geometryType = featureLayer.getGeometryType();
        this.setOperation(this.operation);
        this.pointsReady = false;
        return true;
    }

    /**
     * Fails when the tool is inactive or has no vertices. Otherwise it pushes an undoable reverse
     * action and re-reads lastPoint, so the next vertex attaches to the new end of the sketch.
     */
    public boolean reverseSketch() {
        if (!this.active) {
            return false;
        } else if (this.points.size() > 0) {
            this.reversed = !this.reversed;
            this.undoManager.push(SketchAction.reverse(this.points, this.mapControl));
            this.lastPoint = this.points.get(this.points.size() - 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts event 2 with the operation's result, then clears every per-sketch field, including
     * snap mode back to -1. active and the operation stay, so another sketch can follow.
     */
    private void finishOperation(SketchOperation operation) {
        SketchEvent finishEvent = new SketchEvent(2);
        finishEvent.setData((SketchEvent.SketchEventData) operation.getResult());
        EventBus.getDefault().post(finishEvent);
        this.lastPoint = null;
        this.points.clear();
        this.undoManager.clear();
        this.snapMode = -1;
        SketchAction.history.clear();
        this.pointsReady = false;
    }

    /**
     * Waits for the user to draw a polyline cutter; unlike the buffer and copy starts it does not
     * try to finish at once. A null record is refused.
     */
    public boolean startSplit(CheckErrorRecord record) {
        if (record == null) {
            return false;
        } else {
            RunLogger.log("正在进行分割操作，表名[" + record.getTableName() + "]，主键值[" + record.getKeyName() + "=" + record.getKeyValue() + "]");
            this.measureType = null;
            this.sketchType = null;
            this.operation = new SplitSketch(this.mapControl, record, (Geometry2) record.getGeometry(), SketchType.SketchSimplePolyline);
            this.setSketchType(this.operation.getSketchType());
            this.active = true;
            this.pointsReady = false;
            return true;
        }
    }

    /**
     * Single touch points are taken only in freehand-enabled touch mode, and not once
     * onPointPreview has switched the press to freehand drawing (state 5).
     */
    @Override
    public void onTouchPoint(GeoPoint point) {
        if (this.active) {
            if (this.freehandEnabled && this.inputMode == SketchTool.SketchInputMode.SketchTouchPoint && this.touchState != 5) {
                this.touchState = 9;
                this.addPoint(point);
            }

        }
    }

    /**
     * Builds a BufferSketch for the first selected feature with the given distance and type, then
     * follows the same finish-at-once path as startSelectionSplit, returning false on an error
     * result.
     */
    public boolean startBuffer(Context context, FeatureLayer featureLayer, MapControl mapControl, double distance, int type) {
        this.mapControl = mapControl;
        this.pointCollector = mapControl.getPointCollector();
        FeatureRecord selected = mapControl.getGeoMap().getSelectedFeatures().get(0);
        CheckErrorRecord record = selected.getRecord();
        this.measureType = null;
        this.sketchType = null;
        RunLogger.log("执行缓冲区操作，表名[" + record.getTableName() + "]，主键值[" + record.getKeyName() + "=" + record.getKeyValue() + "]");
        this.operation = new BufferSketch(this.mapControl, record, featureLayer, distance, type);
        this.setSketchType(this.operation.getSketchType());
        this.active = true;
        this.pointsReady = false;
        if (this.operation.canFinish(this.points)) {
            SketchErrorType errorType = SketchErrorType.fromResult(this.operation.finish(null));
            switch (errorType) {
                case SketchSuccessfull:
                    SketchEvent successEvent = new SketchEvent(2);
                    successEvent.setData((SketchEvent.SketchEventData) this.operation.getResult());
                    EventBus.getDefault().post(successEvent);
                    break;
                default:
                    EventBus eventBus = EventBus.getDefault();
                    SketchEvent errorEvent = new SketchEvent(4);
                    errorEvent.setErrorType(errorType);
                    eventBus.post(errorEvent);
                    return false;
            }
        }

        return true;
    }

    public void setTimeThreshold(float timeThreshold) {
        this.timeThreshold = timeThreshold;
    }

    /**
     * Depends on pointCollector, which onAttach or one of the start methods taking a MapControl
     * sets.
     */
    public boolean isReady() {
        return this.pointCollector.isReady();
    }

    @Override
    public boolean onTouchMove(TouchEvent event, MapControl control) {
        if (this.freehandEnabled) {
            int state = this.touchState;
            int previousState = this.touchState;
        }

        return false;
    }

    public void setFreehandEnabled(boolean freehandEnabled) {
        this.freehandEnabled = freehandEnabled;
    }

    /**
     * Builds a CopySketch for the first selected feature into featureLayer and, like startBuffer,
     * tries to finish at once.
     */
    public boolean startCopyTo(FeatureLayer featureLayer, MapControl mapControl) {
        this.mapControl = mapControl;
        this.pointCollector = mapControl.getPointCollector();
        FeatureRecord selected = mapControl.getGeoMap().getSelectedFeatures().get(0);
        CheckErrorRecord record = selected.getRecord();
        this.measureType = null;
        this.sketchType = null;
        RunLogger.log("正在进行复制到操作，表名[" + record.getTableName() + "]，主键值[" + record.getKeyName() + "=" + record.getKeyValue() + "]");
        this.operation = new CopySketch(this.mapControl, record, featureLayer);
        this.setSketchType(this.operation.getSketchType());
        this.active = true;
        this.pointsReady = false;
        if (this.operation.canFinish(this.points)) {
            SketchErrorType errorType = SketchErrorType.fromResult(this.operation.finish(null));
            switch (errorType) {
                case SketchSuccessfull:
                    SketchEvent successEvent = new SketchEvent(2);
                    successEvent.setData((SketchEvent.SketchEventData) this.operation.getResult());
                    EventBus.getDefault().post(successEvent);
                    break;
                default:
                    EventBus eventBus = EventBus.getDefault();
                    SketchEvent errorEvent = new SketchEvent(4);
                    errorEvent.setErrorType(errorType);
                    eventBus.post(errorEvent);
                    return false;
            }
        }

        return true;
    }

    /**
     * Uses the current mapControl field rather than a parameter, so onAttach or another start
     * method must have set it. It then waits for a drawn polyline that trims the record's
     * geometry.
     */
    public boolean startTrimEdge(FeatureRecord featureRecord) {
        CheckErrorRecord record = featureRecord.getRecord();
        RunLogger.log("正在进行修边操作，表名[" + record.getTableName() + "]，主键值[" + record.getKeyName() + "=" + record.getKeyValue() + "]");
        this.sketchType = null;
        this.measureType = null;
        this.operation = new TrimSketch(this.mapControl, featureRecord.getLayer(), record, (Geometry2) record.getGeometry(), SketchType.SketchSimplePolyline);
        this.setSketchType(this.operation.getSketchType());
        this.active = true;
        this.pointsReady = false;
        return true;
    }

    private void setSketchType(SketchType sketchType) {
        this.sketchType = sketchType;
    }

    private void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    /**
     * Returns false while inactive. Otherwise the command string is turned into a menu id and
     * dispatched; an unknown string leaves -1, runs no case, and still returns true after freehand
     * mode was switched off.
     */
    public boolean handleCommand(String command) {
        if (!this.active) {
            return false;
        } else {

            // Every command first leaves freehand drawing, so the touch and freehand cases must
            // set inputMode again.
            this.setSnapEnabled(false);

            int menuId = -1;
            switch (command) {
                case "CommandTouchPoint":
                    menuId = 0;
                    break;
                case "CommandFreehandPoint":
                    menuId = 1;
                    break;
                case "CommandGPSStreamPoint":
                    menuId = 2;
                    break;
                case "CommandScreenCenterPoint":
                    menuId = 3;
                    break;
                case "CommandGPSPoint":
                    menuId = 4;
                    break;
                case "CommandXYPoint":
                    menuId = 5;
                    break;
                case "CommandReverseSketch":
                    menuId = 6;
                    break;
                case "CommandSketchUndo":
                    menuId = 7;
                    break;
                case "CommandSketchRedo":
                    menuId = 8;
                    break;
                case "CommandSketchRollback":
                    menuId = 9;
                    break;
                case "CommandSketchFinish":
                    menuId = 10;
                    break;
                case "CommandSketchCancel":
                    menuId = 11;
                    break;
                case "CommandClearPoints":
                    menuId = 12;
                    break;
            }

            switch (menuId) {
                case 0:
                    this.inputMode = SketchInputMode.SketchTouchPoint;
                    this.pointCollector.startTouchInput(this);
                    break;
                // Freehand input also registers this tool as a touch listener so that touch-up can
                // return to touch mode and post event 7.
                case 1:
                    this.inputMode = SketchInputMode.SketchTouchPoint;
                    this.freehandEnabled = true;
                    this.mapControl.addTouchListener((TouchListener) this);
                    this.pointCollector.startTouchInput(this);
                    break;
                // GPS streaming drops touch listening; fixes then arrive through onStreamPoint.
                case 2:
                    this.mapControl.removeTouchListener(this);
                    this.inputMode = SketchInputMode.SketchGPSStreamPoint;
                    this.pointCollector.startGpsStream(this);
                    break;
                // Snaps at or picks the point under the screen center.
                case 3:
                    this.refresh();
                    break;
                case 4:
                    this.pointCollector.requestGpsPoint(this);
                    break;
                case 5:
                    this.pointCollector.startCoordinateInput(this);
                    this.setTouchShown(true);
                    break;
                case 6:
                    this.reverseSketch();
                    break;
                case 7:
                    this.undo();
                    break;
                case 8:
                    this.redo();
                    break;
                case 9:
                    if (this.hasPoints()) {
                        this.rollbackSketch();
                    }
                    break;
                case 10:
                    this.finishSketch();
                    break;
                case 11:
                    this.cancelSketch();
                    break;
                case 12:
                    this.clearAll();
            }

            return true;
        }
    }

    /**
     * Pushes one SketchAction per point, so each undo removes only one of them, unlike
     * addSnapPoints; lastPoint ends at the final point of the list.
     */
    public void addPoints(List<GeoPoint> geoPoints) {
        boolean firstPoint = this.lastPoint == null;

        int i;
        SketchAction sketchAction;
        for (i = 0; i < geoPoints.size(); ++i) {
            this.lastPoint = geoPoints.get(i);
            UndoManager undoManager = this.undoManager;
            sketchAction = SketchAction.addPoint(this.lastPoint, this.points, this.mapControl);
            sketchAction.setMeasureType(this.measureType);
            undoManager.push(sketchAction);
        }

        this.fireCommandEvent(6, true);
        if (!this.pointsReady) {
            this.updateButtons();
        }

        if (firstPoint) {
            EventBus eventBus = EventBus.getDefault();
            SketchEvent event = new SketchEvent(8);
            event.setEnabled(false);
            eventBus.post(event);
        }

        this.mapControl.refresh();
    }

    @Override
    public void onPointAdded(GeoPoint point) {
        if (this.active) {
            this.addPoint(point);
        }
    }

    /**
     * Converts the screen point to the map. In freehand mode the first vertex is always taken;
     * later ones only if they lie at least minPointDistance pixels from the last vertex on screen.
     * For example, (50,50) to (51,52) is about 2.24 pixels.
     */
    @Override
    public void onFreehandPoint(PointF screenPoint) {
        if (this.active) {
            if (this.inputMode == SketchInputMode.SketchFreehandPoint) {
                GeoPoint pt = this.mapControl.toMapPoint(screenPoint);
                if (this.points.size() == 0) {
                    this.addPoint(pt);
                } else {
                    PointF point1 = this.mapControl.toScreenPoint(this.points.get(this.points.size() - 1));
                    PointF point2 = this.mapControl.toScreenPoint(pt);
                    float deltaX = point2.x - point1.x;
                    float deltaY = point2.y - point1.y;
                    if (!(Math.sqrt((double) (deltaX * deltaX + deltaY * deltaY)) < this.minPointDistance)) {
                        this.addPoint(pt);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchDown(TouchEvent event, MapControl control) {
        return false;
    }

    /**
     * In freehand mode, lifting the finger adds the lift point when the state is 3, then returns
     * to touch input, unlocks map touch and posts event 7.
     */
    @Override
    public boolean onTouchUp(TouchEvent event, MapControl control) {
        if (this.freehandEnabled) {
            if (this.touchState == 3) {
                this.addPoint(control.screenToMap(event.getPoint().x, event.getPoint().y));
            }

            this.inputMode = SketchTool.SketchInputMode.SketchTouchPoint;
            control.getGeoMap().setTouchLocked(false);
            EventBus.getDefault().post(new SketchEvent(7));
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY, MapControl control) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapControl control) {
        return false;
    }

    /**
     * Only types 5 and 6 are ever posted, and only when enabled is true; any other type is
     * dropped.
     */
    private void fireCommandEvent(int type, boolean enabled) {
        if (enabled && (type == 5 || type == 6)) {
            EventBus.getDefault().post(new SketchEvent(type));
        }

    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY, MapControl control) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event, MapControl control) {
        return false;
    }

    /**
     * Sets pixel distances and reads the stream thresholds from app settings, defaulting to 3.0
     * for distance and 0.1 seconds for time. mapControl, pointCollector and undoManager stay null
     * until onAttach.
     */
    public SketchTool(String name, String tag) {
        new HashMap<>();
        this.renderer = MathUtil.getSketchRenderer();
        this.freehandDistance = MathUtil.toPixels(5, 5.0F);
        this.minPointDistance = MathUtil.toPixels(5, 2.3F);
        this.setDistanceThreshold(AppSettings.getInstance().getFloat("distancespace", 3.0F));
        this.setTimeThreshold(AppSettings.getInstance().getFloat("timespace", 0.1F));
    }

    /**
     * Entering mode 0 cuts the list down to its newest vertex directly, with no undo entry, to
     * match the trimming that addPoint applies afterwards.
     */
    public void setMode(int mode) {
        this.snapMode = mode;
        if (mode == 0 && this.points.size() > 0) {
            GeoPoint pt = this.points.get(this.points.size() - 1);
            this.points.clear();
            this.points.add(pt);
        }

    }

    public void setPointListener(SketchPointListener listener) {
        this.listener = listener;
    }

    public void setDistanceThreshold(float distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    /**
     * Back navigation cancels the sketch and always reports it handled.
     */
    @Override
    public boolean onBack() {
        return this.cancel();
    }

    /**
     * Paints nothing for an empty sketch or when neither type is set. Snap modes 0 and 1 override
     * the sketch type with points or a polyline; measure sketches draw an area for area types and
     * a polyline for length.
     */
    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
        if (this.points.size() != 0) {
            if (this.sketchType != null || this.measureType != null) {
                if (this.sketchType != null) {
                    if (this.snapMode == 0) {
                        this.renderer.drawPoints(this.points, canvas, viewport);
                    } else if (this.snapMode == 1) {
                        this.renderer.drawPolyline(this.points, canvas, viewport, true);
                    } else {
                        switch (this.sketchType) {
                            case SketchSimplePoint:
                                this.renderer.drawPoints(this.points, canvas, viewport);
                                break;
                            case SketchSimplePolyline:
                                this.renderer.drawPolyline(this.points, canvas, viewport, true);
                                break;
                            case SketchSimplePolygon:
                                this.renderer.drawPolygon(this.points, canvas, viewport, true);
                        }
                    }
                } else if (this.measureType != null) {
                    switch (this.measureType) {
                        case MeasureAreaAndLength:
                        case MeasureArea:
                            this.renderer.drawArea(this.points, canvas, viewport, true);
                            break;
                        case MeasureLength:
                            this.renderer.drawPolyline(this.points, canvas, viewport, true);
                    }
                }

            }
        }
    }

    /**
     * Each attach creates a fresh UndoManager, so any earlier history is dropped, and sets this
     * tool as the collector's listener before the base class attaches.
     */
    @Override
    public boolean onAttach(MapControl mapControl) {
        this.mapControl = mapControl;
        this.pointCollector = mapControl.getPointCollector();
        this.pointCollector.setListener(this);
        this.undoManager = new UndoManager();
        super.onAttach(mapControl);
        return true;
    }

    /**
     * Touch is set by the touch and freehand commands, GPS stream by the stream command, and
     * freehand by onPointPreview when a press lands near the last vertex.
     */
    public enum SketchInputMode {
        SketchTouchPoint,
        SketchGPSStreamPoint,
        SketchFreehandPoint
    }

    /**
     * Called by addPoint with the new vertex for single-point operations that are not layer
     * sketches; the returned flag is not used.
     */
    public interface SketchPointListener {
        boolean onPoint(GeoPoint point);
    }

    /** Whether the map's GNSS receiver holds a fix, which track collection needs. */
    public boolean isGnssAvailable() {
        return this.mapControl.getGeoMap().getGpsProvider().hasLocation();
    }

    /**
     * The sketch goes to a callback: on finish its vertices go to onSketchCompleted and then to
     * onSketchFinished, whose code is the finish's result; a cancel goes to onSketchCanceled.
     */
    public boolean setSketchHandler(final gis.map.sdk.core.engine.data.tool.sketch.SketchCallback handler) {
        return this.setOperation(new SketchOperation() {
            {
                // The instance initializer copies the handler's types into the anonymous
                // operation, so setOperation reads them through getSketchType.
                this.sketchType = handler.getSketchType();
                this.measureType = handler.getMeasureType();
            }

            @Override
            public int finish(List<GeoPoint> points) {
                // Any false from onSketchCompleted is reported as SketchTooFewPoints, and
                // onSketchFinished is then not called.
                if (!handler.onSketchCompleted(points)) {
                    return error(SketchErrorType.SketchTooFewPoints);
                }
                return handler.onSketchFinished(points);
            }

            @Override
            public void cancel(List<GeoPoint> points) {
                // The base cancel runs before the handler hears of it.
                super.cancel(points);
                handler.onSketchCanceled(points);
            }
        });
    }
}
