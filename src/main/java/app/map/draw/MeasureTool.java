/*
 * An overlay that handles map touch gestures in two ways. Once startMeasure installs a
 * MeasureLabelDrawer over measurePoints, each single tap adds the tapped map point, and draw
 * renders the points as a sketch area while the drawer labels length and area. Without a drawer,
 * taps pick features from layers and then from the base map, following snapFlags and selectMode.
 * Drag gestures are handled only when a MeasureListener is set: they report start, update and
 * finish to it, and on release, unless keepMeasure is set, they add a two-point polyline from the
 * drag start to the drag end. attach registers the tool for touches; detach unregisters it and
 * removes the drawer.
 */
package app.map.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.map.data.FeatureRecord;
import app.geometry.GeoPoint;
import lib.gis.map.engine.base.core.geometry.GeoPolyline;
import app.core.GeoMap;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import lib.gis.map.engine.base.core.draw.touch.Touchable;
import gis.map.engine.core.api.geo.tool.base.Overlay;
import gesture.listener.TouchListener;
import gesture.event.TouchEvent;

import app.map.layer.BaseLayer;
import app.map.layer.MapLayer;
import app.map.layer.SelectMode;
import app.map.symbol.MathUtil;
import app.gis.mobile.map.core.engine.render.SketchRenderer;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import measure.unit.MeasureType;

import java.util.ArrayList;
import java.util.List;

/**
 * 量测工具
 */

public class MeasureTool extends Overlay implements Touchable, TouchListener {
    // 记录捕捉 mode，从高到低，如果上一个捕捉到，不捕捉下一个。
    // 1：在图层中拾取，2：在底图中拾取
    private int snapFlags = 3;

    private Context context;

    private MapControl mapControl;

    private SelectMode selectMode = SelectMode.SelectOne;

    /**
     * These hold the screen positions of the current drag. They are null between drags, and
     * onDragEnd adds a record only when both are set.
     */
    private PointF startPoint;
    private PointF endPoint;
    /** Map coordinates of startPoint, taken through the viewport current at drag start. */
    private GeoPoint startGeoPoint;

    /**
     * These are the drag callbacks: onStart gets the press position, onUpdate gets the current
     * position on each drag event, and onFinish is called at release.
     */
    public interface MeasureListener {
        public void onStart(PointF pt);
        public void onUpdate(PointF pt);
        public void onFinish();
    }

    // 是否是取消操作
    private boolean keepMeasure = false;
    /**
     * While this is null, every drag callback does nothing and returns false.
     */
    private MeasureListener listener;

    /** The points tapped while measuring: the operation drawer shows their length and area. */
    private final List<GeoPoint> measurePoints = new ArrayList<>();
    private final SketchRenderer renderer = MathUtil.getSketchRenderer();

    public MeasureTool(Context context, MapControl mapControl) {
        this.mapControl = mapControl;
        this.context = context;
    }

    /** 开始测量：之后的点击给出测量点，不再拾取要素 */
    public void startMeasure() {
        // Clearing the list first restarts the measurement. The drawer gets this same list
        // instance, so later taps show up without building a new drawer.
        measurePoints.clear();
        setOperationDrawer(new MeasureLabelDrawer(measurePoints, MeasureType.MeasureAreaAndLength));
        // Requests a redraw so points and labels from an earlier measurement disappear right away.
        mapControl.invalidate();
    }

    /** 测量中：点和点间的边如采集的草图画出，标注在其上 */
    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
        // With no drawer installed, measuring is off. Points left over from an earlier measurement
        // are then not drawn, for example after detach.
        if (getOperationDrawer() != null && !measurePoints.isEmpty()) {
            renderer.drawArea(measurePoints, canvas, viewport, true);
        }
    }

    /**
     * 将两个点转化为 GeoPolyline
     */
    private GeoPolyline toGeoRecord(PointF startPt, PointF endPt) {
        GeoPoint startGeoPt = mapControl.getGeoMap().getViewport().screenToGeo(startPt);
        GeoPoint endGeoPt = mapControl.getGeoMap().getViewport().screenToGeo(endPt);

        GeoPolyline record = new GeoPolyline(mapControl.getGeoMap().getCoordinateSystem());
        record.addPoint(startGeoPt.getX(), startGeoPt.getY());  // 这里已经是地图坐标系统了。
        record.addPoint(endGeoPt.getX(), endGeoPt.getY());  // 这里已经是地图坐标系统了。

        return record;
    }


    @Override
    public boolean onDragStart(MotionEvent e, MapControl map) {
        // Without a listener the press is ignored here and false lets other handlers see it.
        if (listener != null) {
            // The dragging flag set here is cleared by onDragEnd after onFinish.
            map.setDragging(true);
            listener.onStart(new PointF(e.getX(), e.getY()));
            startPoint = new PointF(e.getX(), e.getY());
            // The start is converted here so it stays tied to the map position under the finger at
            // press time, whatever the view does before release.
            startGeoPoint = map.getGeoMap().getViewport().screenToGeo(startPoint);
        }
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e, MapControl map) {
        PointF screenPt = new PointF(e.getX(), e.getY());
        // Scrolls the map to the touch position and returns true, which consumes the move.
        mapControl.scrollTo(screenPt);
        return true;
    }


    @Override
    public boolean onDrag(TouchEvent e, MapControl map) {
        if (listener != null) {
            if (selectMode != SelectMode.SelectNew) {
                // In every mode except SelectNew, the map is reset on each drag event before the
                // new end point is reported.
                map.getGeoMap().reset();
            }
            endPoint = new PointF(e.getPoint().x,e.getPoint().y);
            listener.onUpdate(endPoint);
        }
        return false;
    }

    @Override
    public boolean onDragEnd(TouchEvent e, MapControl map) {
        if (listener != null) {
            // When keepMeasure is set, nothing is added and the drag points are kept, but onFinish
            // and the dragging flag reset still run.
            if (!keepMeasure) {
                if (startPoint != null && endPoint != null) {
                    // The start was converted at drag start; the end point is converted through
                    // the viewport current at drag end.
                    GeoPoint endGeoPt = map.getGeoMap().getViewport().screenToGeo(endPoint);
                    GeoPolyline record = new GeoPolyline(map.getGeoMap().getCoordinateSystem());
                    record.addPoint(startGeoPoint.getX(), startGeoPoint.getY());
                    record.addPoint(endGeoPt.getX(), endGeoPt.getY());
                    // The record is added under the current selectMode, the same mode onDrag
                    // checked.
                    map.getGeoMap().addRecord(record, selectMode);
                }

                // Clearing all three means a later release without a matching press and drag
                // cannot reuse stale points.
                startPoint = null;
                startGeoPoint = null;
                endPoint = null;
            }
            listener.onFinish();
            map.setDragging(false);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl map) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl map) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl map) {
        return false;
    }

    @Override
    public boolean onSingleTap(MotionEvent e, MapControl map) {
        PointF point = new PointF(e.getX(),e.getY());
        // While measuring, a tap only adds a point and returns true, so no feature picking
        // happens.
        if (getOperationDrawer() != null) {
            // The point is converted with MapControl.toMapPoint, not through the viewport as drags
            // are.
            measurePoints.add(map.toMapPoint(point));
            map.invalidate();
            return true;
        }
        FeatureRecord record = null;
        GeoMap geoMap = map.getGeoMap();

        if (selectMode == SelectMode.SelectOne) {
            //选择模式为单选，不管是加选还是减选都选择最上层
            if ((snapFlags & 1) > 0) {
                record = geoMap.pick(point, selectMode);
            }

            // 如果图层中没有被拾取到，在底图中拾取
            if (record == null && (snapFlags & 2) > 0) {
                record = geoMap.pickBase(point, selectMode);
            }
        } else {
            //如果是加选/减选模式
            //只在选择图层中拾取
            if ((snapFlags & 1) > 0) {
                record = geoMap.pickSelected(point);
                // A hit in the selection layer is passed to select on its owning BaseLayer by id.
                // The layer is looked up by name, and the step is skipped when the record has no
                // layer or the layer is not a BaseLayer.
                if(record != null)
                {
                    //如果选择到选择图层中的要素，立刻删除这个要素
                    if(record.getLayer() != null)
                    {
                        MapLayer layer = geoMap.findLayer(record.getLayer().getLayerName());
                        if(layer instanceof BaseLayer)
                        {
                            BaseLayer baseLayer = (BaseLayer)layer;
                            baseLayer.select(record.getId());
                        }
                    }

                    // The map is redrawn and its layers updated only when something was picked
                    // from the selection layer.
                    geoMap.invalidate();
                    geoMap.updateLayers();
                }
            }

            // 如果图层中没有被拾取到，在底图中拾取
            if (record == null && (snapFlags & 2) > 0) {
                record = geoMap.pickBase(point, selectMode);
            }
        }

        // When nothing was picked and the control asks for a refresh, the map is invalidated. The
        // tap still returns false either way.
        if (record == null && map.shouldRefresh()) {
            GeoMap geoMap2 = map.getGeoMap();
            geoMap2.invalidate();
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl map) {
        return false;
    }

    @Override
    public boolean onCancel(TouchEvent event, MapControl map) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent e, MapControl map) {
        return false;
    }


    @Override
    public boolean attach(MapControl map) {
        // The control given here replaces the one from the constructor for all later calls,
        // including detach.
        this.mapControl = map;
        map.addTouchListener(this);
        // The Context passed to the constructor is cast to GeoMapListener here, so it must
        // implement that interface or attach throws a ClassCastException.
        map.getGeoMap().addListener((GeoMapListener) context);
        super.attach(map);
        return true;
    }

    @Override
    public boolean detach() {
        mapControl.removeTouchListener(this);
        // Removing the drawer ends measuring: later taps go back to feature picking and draw
        // renders nothing.
        setOperationDrawer(null);
        return true;
    }

    public void setSelectMode(SelectMode mode) {
        this.selectMode = mode;
    }

    public void setListener(MeasureListener listener) {
        this.listener = listener;
    }

}
