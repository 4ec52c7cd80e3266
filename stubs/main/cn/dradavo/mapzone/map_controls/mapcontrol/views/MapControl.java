// Stand-in for the map engine's map view: a View that draws its GeoMap (tile layers below, then
// the map's layers, then the current tool) plainly onto its Canvas through MapViewport; pans,
// zooms and centres; hands touches to the touch listeners, the current tool and the point
// collector; converts screen and map points.
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.GeoMap;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.layer.MapLayer;
import app.map.render.CancelToken;
import app.sketch.tool.PointCollector;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import gesture.event.TouchEvent;
import gesture.listener.TouchListener;
import gis.map.engine.core.api.geo.tool.base.Overlay;
import map.tile.layers.TileLayerManager;

public class MapControl extends View {
    private GeoMap geoMap;
    private final List<TouchListener> touchListeners = new CopyOnWriteArrayList<>();
    private final PointCollector pointCollector = new PointCollector(this);
    private final SnapHelper snapHelper = new SnapHelper(this);
    private final TileLayerManager tileLayerManager = new TileLayerManager(this);
    private final GestureDetector gestures;
    private Overlay currentTool;
    private boolean freehandMode;
    private boolean dragging;
    private boolean refreshOnTap = true;
    private GeoPoint shownPoint;

    public MapControl(Context context) {
        this(context, null);
    }

    public MapControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGeoMap(new GeoMap());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                for (TouchListener l : listeners()) if (l.onDown(e, MapControl.this)) return true;
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                for (TouchListener l : listeners()) l.onShowPress(e, MapControl.this);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (TouchListener l : listeners()) if (l.onSingleTapUp(e, MapControl.this)) return true;
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // a tap on a drawn teammate or team marker goes to that overlay's listener
                PointF at = new PointF(e.getX(), e.getY());
                if (getGeoMap().getTeammateOverlay() != null && getGeoMap().getTeammateOverlay().findMarkerAt(at) != null) return true;
                if (getGeoMap().getMarkerOverlay() != null && getGeoMap().getMarkerOverlay().findMarkerAt(at) != null) return true;
                for (TouchListener l : listeners()) {
                    if (l.onSingleTapConfirmed(e, MapControl.this) || l.onSingleTap(e, MapControl.this)
                            || l.onTapEvent(new TouchEvent(e), MapControl.this)) return true;
                }
                return pointCollector.onTap(new PointF(e.getX(), e.getY()));
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (TouchListener l : listeners()) if (l.onDoubleTap(e, MapControl.this)) return true;
                zoomInAt(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                for (TouchListener l : listeners()) if (l.onDoubleTapEvent(e, MapControl.this)) return true;
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                for (TouchListener l : listeners()) {
                    if (l.onLongPress(e, MapControl.this) || l.onLongPressEvent(new TouchEvent(e), MapControl.this)) return;
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                for (TouchListener l : listeners()) if (l.onScroll(e1, e2, dx, dy, MapControl.this)) return true;
                if (freehandMode || dragging || geoMap.isTouchLocked()) return false;
                panBy(-dx, -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                for (TouchListener l : listeners()) if (l.onFling(e1, e2, vx, vy, MapControl.this)) return true;
                return false;
            }
        });
    }

    /** The registered listeners, then the current tool when it takes touches. */
    private List<TouchListener> listeners() {
        List<TouchListener> out = new java.util.ArrayList<>(touchListeners);
        if (currentTool instanceof TouchListener && !out.contains(currentTool)) out.add((TouchListener) currentTool);
        return out;
    }

    public GeoMap getGeoMap() {
        return geoMap;
    }

    public void setGeoMap(GeoMap geoMap) {
        this.geoMap = geoMap;
        geoMap.setMapControl(this);
        if (getWidth() > 0) geoMap.setSize(getWidth(), getHeight());
    }

    public PointCollector getPointCollector() { return pointCollector; }
    public SnapHelper getSnapHelper() { return snapHelper; }
    public TileLayerManager getTileLayerManager() { return tileLayerManager; }

    // Tools and listeners.
    public void addTouchListener(TouchListener l) {
        if (l != null && !touchListeners.contains(l)) touchListeners.add(l);
    }

    public void removeTouchListener(TouchListener l) {
        touchListeners.remove(l);
    }

    public void addMapListener(GeoMapListener l) {
        geoMap.addListener(l);
    }

    /** Makes the tool current: it is attached, drawn over the map and handed the touches. */
    public void setCurrentOverlay(Overlay tool) {
        if (currentTool != null && currentTool != tool) currentTool.detach();
        currentTool = tool;
        if (tool != null) tool.attach(this);
        invalidate();
    }

    public Overlay getCurrentTool() {
        return currentTool;
    }

    public void resetTool() {
        setCurrentOverlay(null);
    }

    public void setFreehandMode(boolean enabled) { freehandMode = enabled; }
    public boolean isFreehandMode() { return freehandMode; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }
    public boolean isDragging() { return dragging; }
    public boolean shouldRefresh() { return refreshOnTap; }
    public void setShouldRefresh(boolean refresh) { refreshOnTap = refresh; }

    // Conversions.
    public MapViewport getViewport() {
        return geoMap.getViewport();
    }

    public PointF toScreenPoint(GeoPoint p) {
        return getViewport().geoToScreen(p);
    }

    public GeoPoint toMapPoint(PointF p) {
        return getViewport().screenToGeo(p);
    }

    public GeoPoint screenToMap(float x, float y) {
        return toMapPoint(new PointF(x, y));
    }

    public GeoPoint screenToGeo(float x, float y) {
        return screenToMap(x, y);
    }

    public GeoPoint getCenterPoint() {
        return getViewport().getCenter();
    }

    public GeoPoint getCenter() {
        return getCenterPoint();
    }

    // View changes.
    public void panBy(float dx, float dy) {
        getViewport().panBy(dx, dy);
        refresh();
    }

    public void setMapCenter(GeoPoint p) {
        geoMap.centerAt(p);
    }

    public void moveTo(GeoPoint p) {
        geoMap.centerAt(p);
    }

    /** Centres the map on the map point under the screen point. */
    public void scrollTo(PointF screen) {
        geoMap.centerAt(toMapPoint(screen));
    }

    /** Centres on the point and marks it. */
    public void showPoint(GeoPoint p) {
        shownPoint = p;
        geoMap.centerAt(p);
    }

    public GeoPoint getShownPoint() {
        return shownPoint;
    }

    public void zoomIn() {
        getViewport().zoomOut();
        refresh();
    }

    public void zoomOut() {
        getViewport().zoomIn();
        refresh();
    }

    public void zoomInAt(PointF p) {
        getViewport().zoomOutAt(p);
        refresh();
    }

    public double getScale() { return getViewport().getScale(); }
    public double getMapScale() { return getScale(); }

    public void setMapScale(double scale) {
        getViewport().setScale(scale);
        refresh();
    }

    public void zoomToExtent(Envelope env) {
        geoMap.zoomTo(env);
    }

    public void clearMap() {
        geoMap.clearLayers();
        refresh();
    }

    public void addOverlay(MapLayer overlay) {
        geoMap.addLayer(overlay);
        invalidate();
    }

    public void removeOverlay(MapLayer overlay) {
        geoMap.removeLayer(overlay);
        invalidate();
    }

    public CoordinateSystem getCoordinateSystem() {
        return geoMap.getCoordinateSystem();
    }

    public void refresh() {
        geoMap.refresh();
    }

    public void redraw() {
        postInvalidate();
    }

    // State the screens keep on the map.
    private final com.draderio.base.undo.UndoManager undoRedoManager = new com.draderio.base.undo.UndoManager();
    private final List<String> editLayerNames = new java.util.ArrayList<>();
    private final List<Object> panListeners = new CopyOnWriteArrayList<>();
    private boolean trackStatus;
    private boolean inEditing;
    private boolean frameSelectEnabled;
    private Object stateBiz;

    /** The edits of the map that can be taken back. */
    public com.draderio.base.undo.UndoManager getUndoRedoManager() { return undoRedoManager; }
    /** The map's scale, extent and coordinate system. */
    public GeoMap getMapTransform() { return geoMap; }
    /** The names of the map's feature layers that may be edited (modifiable ones). */
    public List<String> getEditLayerNames() {
        editLayerNames.clear();
        for (Object layer : geoMap.getFeatureLayers()) {
            if (((app.map.layer.MapLayer) layer).isModifiable()) editLayerNames.add(((app.map.layer.MapLayer) layer).getLayerName());
        }
        return editLayerNames;
    }
    public void setTrackStatus(boolean recording) { trackStatus = recording; }
    public boolean getTrackStatus() { return trackStatus; }
    /** The saved tracks (by create time) shown on the map. */
    private final java.util.Set<String> visibleTracks = new java.util.HashSet<>();
    public void setTrackVisible(boolean visible, String createTime) {
        if (visible) visibleTracks.add(createTime); else visibleTracks.remove(createTime);
    }
    public void setInEditing(boolean editing) { inEditing = editing; }
    public boolean isInEditing() { return inEditing; }
    public void setFrameSelectEnabled(boolean enabled) { frameSelectEnabled = enabled; }
    public boolean isFrameSelectEnabled() { return frameSelectEnabled; }
    public void setStateBiz(Object stateBiz) { this.stateBiz = stateBiz; }
    public Object getStateBiz() { return stateBiz; }
    public void addPanListener(Object l) { if (!panListeners.contains(l)) panListeners.add(l); }
    public void removePanListener(Object l) { panListeners.remove(l); }

    /** Ends editing: the edit layers, the tool and the undo history are dropped. */
    public void clearEditState() {
        editLayerNames.clear();
        inEditing = false;
        undoRedoManager.clear();
        resetTool();
    }

    private gis.map.sdk.core.engine.data.tool.state.MapState mapState;

    public void setMapState(gis.map.sdk.core.engine.data.tool.state.MapState state) { mapState = state; }
    public gis.map.sdk.core.engine.data.tool.state.MapState getMapState() { return mapState; }

    /** Makes the tool current when it is a map overlay tool. */
    public void setMapTool(mapzone.gis.engine.core.api.map.sketch.base.MapTool tool) {
        setCurrentOverlay(tool instanceof Overlay ? (Overlay) tool : null);
    }

    public void refreshMap() { refresh(); }
    public void refreshTrackLayer() { postInvalidate(); }
    public void refreshDirection() { postInvalidate(); }

    public GeoPoint screenToMap(PointF p) {
        return toMapPoint(p);
    }

    /** Centres on x,y of the map's system. */
    public void setCenter(double x, double y) {
        setMapCenter(new GeoPoint(getCoordinateSystem(), x, y));
    }

    /** Centres on a longitude and latitude. */
    public void centerOn(double lon, double lat) {
        setMapCenter(new GeoPoint(CoordinateSystem.getDefault(), lon, lat));
    }

    /** The last GPS fix in the map's system, or null before the first fix. */
    public GeoPoint getMyLocationGeoPoint() {
        android.location.Location loc = geoMap.getGpsProvider() == null ? null : geoMap.getGpsProvider().getLastLocation();
        if (loc == null) return null;
        GeoPoint p = new GeoPoint(getCoordinateSystem(), 0, 0);
        CoordinateSystem.transform(new GeoPoint(CoordinateSystem.getDefault(), loc.getLongitude(), loc.getLatitude()), p);
        return p;
    }

    /** Starts the GPS and centres on the last fix when there is one. */
    public void locateCurrentPosition() {
        if (geoMap.getGpsProvider() != null) geoMap.getGpsProvider().start();
        GeoPoint p = getMyLocationGeoPoint();
        if (p != null) showPoint(p);
    }

    public void updateLocation(Context context) {
        locateCurrentPosition();
    }

    // View.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        geoMap.setSize(w, h);
        geoMap.refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, getViewport());
    }

    private final android.graphics.Paint locationPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    /** Draws tiles, layers, the my-location point (the last GPS fix) and the current tool onto any canvas. */
    public void draw(Canvas canvas, MapViewport viewport) {
        geoMap.draw(canvas, getTileLayerManager());
        drawLocation(canvas, viewport);
        if (currentTool != null) currentTool.drawAll(canvas, viewport);
    }

    /** The my-location point: the last GPS fix. */
    protected void drawLocation(Canvas canvas, MapViewport viewport) {
        GeoPoint me = getMyLocationGeoPoint();
        if (me != null) {
            PointF s = viewport.geoToScreen(me);
            locationPaint.setColor(android.graphics.Color.rgb(0, 120, 255));
            canvas.drawCircle(s.x, s.y, 12, locationPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        TouchEvent te = new TouchEvent(e);
        PointF p = te.getPoint();
        boolean consumed = false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointCollector.onDown(p);
                for (TouchListener l : listeners()) {
                    consumed |= l.onTouchDown(te, this) | l.onTouchDown(e, this) | l.onDragStart(e, this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                consumed = pointCollector.onMove(p);
                for (TouchListener l : listeners()) {
                    consumed |= l.onTouchMove(te, this) | l.onTouchMove(e, this) | l.onTouchEvent(te, this);
                    if (dragging) consumed |= l.onDrag(te, this);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (TouchListener l : listeners()) {
                    consumed |= l.onTouchUp(te, this) | l.onTouchUp(e, this);
                    if (dragging) consumed |= l.onDragEnd(te, this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (TouchListener l : listeners()) consumed |= l.onCancel(te, this);
                break;
            default:
                break;
        }
        if (freehandMode || dragging) {
            // a freehand stroke ends with its finger
            if (e.getActionMasked() == MotionEvent.ACTION_UP) freehandMode = false;
            invalidate();
            return true;
        }
        boolean g = gestures.onTouchEvent(e);
        return consumed || g || true;
    }

    /** Centres the map on the point and marks it there. */
    public void locate(GeoPoint p) {
        showPoint(p);
    }

    /** Centres the map on a point given in the map's own coordinates. */
    public void moveTo(double x, double y) {
        geoMap.setCenter(x, y);
        refresh();
    }

    /** Shows the box grown by factor about its centre (1.2 leaves a margin of a tenth each side). */
    public void zoomToExtent(Envelope env, double factor) {
        if (env == null || env.isEmpty()) {
            return;
        }
        double halfWidth = env.getWidth() * factor / 2, halfHeight = env.getHeight() * factor / 2;
        double cx = (env.getMinX() + env.getMaxX()) / 2, cy = (env.getMinY() + env.getMaxY()) / 2;
        geoMap.zoomTo(new Envelope(env.getCoordinateSystem(), cx - halfWidth, cx + halfWidth, cy - halfHeight, cy + halfHeight));
    }

    private app.map.overlay.MarkerOverlay identifyOverlay;

    /** The overlay that marks identified features; made and put on the map on first use. */
    public app.map.overlay.MarkerOverlay getIdentifyOverlayLayer() {
        if (identifyOverlay == null) {
            identifyOverlay = new app.map.overlay.MarkerOverlay(getContext());
            addOverlay(identifyOverlay);
        }
        return identifyOverlay;
    }
}
