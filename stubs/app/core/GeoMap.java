// Stand-in for the map engine's map: the layers of the open map document, its coordinate system
// and viewport, the selection and the GPS provider; queries and draws its layers plainly onto the
// MapControl's Canvas.
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import app.map.data.FeatureRecord;
import app.map.data.LayerEntry;
import app.map.geometry.Envelope;
import app.map.layer.BaseLayer;
import app.map.layer.MapLayer;
import app.map.layer.SelectMode;
import app.map.render.CancelToken;
import geo.map.core.engine.api.model.result.SketchResult;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class GeoMap {
    /** Kilobytes of tile bitmaps fetched so far. */
    public static double totalBitmapKb;
    /** Pick tolerance around a tap, in pixels. */
    public static final float PICK_TOLERANCE = 12f;

    private final List<MapLayer> layers = new CopyOnWriteArrayList<>();
    private final List<GeoMapListener> listeners = new CopyOnWriteArrayList<>();
    private final List<SketchResult> sketchResults = new ArrayList<>();
    private final MapViewport viewport = new MapViewport();
    private CoordinateSystem coordinateSystem;
    private MapControl mapControl;
    private GpsHelper gpsProvider;
    private boolean rollingShutter;
    /** The point typed in by the user, drawn hollow while previewed (mode 1), filled once placed (mode 2). */
    private GeoPoint markerPoint;
    private int markerMode;
    private boolean touchLocked;
    private boolean dirty;
    private String title = "";
    private String remark = "";
    private CancelToken drawToken = new CancelToken();
    private int taskId;

    public GeoMap(CoordinateSystem cs) {
        setCoordinateSystem(cs == null ? CoordinateSystem.getDefault() : cs);
    }

    public GeoMap() {
        this(null);
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void bindMapControl(MapControl mapControl) {
        setMapControl(mapControl);
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public CoordinateSystem getCoordinateSystem() { return coordinateSystem; }
    public CoordinateSystem getCoordSystem() { return coordinateSystem; }
    public CoordinateSystem getSpatialReference() { return coordinateSystem; }
    public CoordinateSystem getMapCoordinateSystem() { return coordinateSystem; }

    /** Keeps the map centre in place when the system changes. */
    public void setCoordinateSystem(CoordinateSystem cs) {
        GeoPoint center = coordinateSystem == null ? null : viewport.getCenter();
        double scale = coordinateSystem == null ? 0 : viewport.getScale();
        this.coordinateSystem = cs;
        CoordinateSystem.setCurrent(cs);
        viewport.setCoordSystem(cs);
        if (center != null) {
            viewport.setCenter(center);
            viewport.setScale(scale);
        }
    }

    public void setDisplayCoordinateSystem(CoordinateSystem cs) {
        setCoordinateSystem(cs);
    }

    public MapViewport getViewport() {
        return viewport;
    }

    public void setSize(int width, int height) {
        viewport.setSize(width, height);
    }

    // Layers.
    public List<MapLayer> getLayers() { return layers; }
    /** The entries of the map's layer list (each layer is its own entry), in a list of their own. */
    public ArrayList<LayerEntry> getLayerList() { return new ArrayList<>(layers); }

    public void addLayer(MapLayer layer) {
        if (layer != null && !layers.contains(layer)) layers.add(layer);
    }

    public void addLayer(int index, MapLayer layer) {
        if (layer != null && !layers.contains(layer)) layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    public void addOverlay(MapLayer overlay) {
        addLayer(overlay);
    }

    public boolean removeLayer(MapLayer layer) {
        return layers.remove(layer);
    }

    public void removeOverlay(MapLayer overlay) {
        layers.remove(overlay);
    }

    public void clearLayers() {
        layers.clear();
        clearSelection();
    }

    public MapLayer getLayer(int index) {
        return layers.get(index);
    }

    public MapLayer findLayer(String name) {
        for (MapLayer l : layers) if (name != null && name.equals(l.getLayerName())) return l;
        return null;
    }

    public MapLayer getLayerByName(String name) {
        return findLayer(name);
    }

    public List<BaseLayer> getFeatureLayers() {
        List<BaseLayer> out = new ArrayList<>();
        for (MapLayer l : layers) if (l instanceof BaseLayer && ((BaseLayer) l).isLabelable()) out.add((BaseLayer) l);
        return out;
    }

    // View.
    public GeoPoint getCenter() {
        return viewport.getCenter();
    }

    public GeoPoint getCenterPoint() {
        return getCenter();
    }

    public double getCenterX() { return viewport.getCenterX(); }
    public double getCenterY() { return viewport.getCenterY(); }

    public void setCenter(GeoPoint p) {
        viewport.setCenter(p);
    }

    public void setCenterPoint(GeoPoint p) {
        setCenter(p);
    }

    public void centerAt(GeoPoint p) {
        setCenter(p);
        refresh();
    }

    public void panTo(GeoPoint p) {
        centerAt(p);
    }

    public void moveTo(GeoPoint p) {
        centerAt(p);
    }

    /** What the debug view shows: scale, centre and how many layers the map holds. */
    public String getDebugInfo() {
        return String.format(java.util.Locale.ROOT, "scale 1:%.0f  centre %.3f, %.3f  layers %d",
                getScale(), getCenterX(), getCenterY(), layers.size());
    }

    public void drawDebug(Canvas canvas, String info) {
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextSize(24);
        // a third down the map, less a little: below the top bars and the patrol page's read-outs, above the side bars
        canvas.drawText(info, 8, canvas.getHeight() * 0.32f, paint);
    }

    public double getScale() {
        return viewport.getScale();
    }

    public void setScale(double scale) {
        viewport.setScale(scale);
    }

    /**
     * Shows the whole box (in any system), centred. The resolution is set afresh, not scaled from the view's own (a
     * stored scale of 0 leaves none); a box with no size (one point) keeps the view's scale, or gets 1:50000 when the
     * view has none.
     */
    public void zoomTo(Envelope env) {
        if (env == null || env.isEmpty()) return;
        Envelope e = CoordinateSystem.transform(env.getCoordinateSystem(), coordinateSystem, env);
        viewport.setCenterCoords((e.getMinX() + e.getMaxX()) / 2, (e.getMinY() + e.getMaxY()) / 2);
        double w = Math.max(1, viewport.getHalfWidth() * 2), h = Math.max(1, viewport.getHalfHeight() * 2);
        double res = Math.max(e.getWidth() / w, e.getHeight() / h) * 1.1;
        if (res > 0) {
            viewport.setScale(1);
            viewport.zoomBy(res / viewport.getResolution());
        } else if (!(viewport.getScale() > 0)) {
            viewport.setScale(50000);
        }
        refresh();
    }

    public void applyExtent(Envelope env) {
        zoomTo(env);
    }

    /** The union of the layers' extents in the map's system, or null. */
    /** The extent the map shows now (the view's bounds), as the team positions and the scale bar ask it. */
    public Envelope getExtent() {
        return viewport.getBounds();
    }

    /** The union of the layers' extents, null with none. */
    private Envelope layersExtent() {
        Envelope out = null;
        for (MapLayer l : layers) {
            Envelope e = l.getExtent();
            if (e == null || e.isEmpty()) continue;
            e = CoordinateSystem.transform(e.getCoordinateSystem(), coordinateSystem, e);
            if (out == null) out = new Envelope(coordinateSystem, e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY());
            else out.union(e);
        }
        return out;
    }

    // Drawing.
    /** Re-queries the layers for the current view and redraws. */
    public void refresh() {
        drawToken.cancel();
        drawToken = new CancelToken();
        int task = ++taskId;
        for (MapLayer l : layers) {
            if (l instanceof BaseLayer && l.isVisible()) ((BaseLayer) l).query(viewport, drawToken, coordinateSystem, task);
        }
        invalidate();
        tellExtent();
    }

    /** The scale and centre the listeners were last told of. */
    private double toldScale, toldX, toldY;

    /** Tells the listeners, on the map view's thread, that the view's scale or centre moved (GeoMapListener.onExtentChanged). */
    private void tellExtent() {
        double scale = getScale(), x = getCenterX(), y = getCenterY();
        if (scale == toldScale && x == toldX && y == toldY) return;
        toldScale = scale;
        toldX = x;
        toldY = y;
        if (mapControl != null) mapControl.post(() -> {
            for (GeoMapListener l : listeners) l.onExtentChanged();
        });
    }

    public void refreshMap() { refresh(); }

    /** How the shown saved tracks are drawn (MapControl.setTrackVisible picks them). */
    private int trackColor = android.graphics.Color.YELLOW;
    private float trackLineWidth = 1f;
    public void setTrackColor(int color) { trackColor = color; }
    public void setTrackLineWidth(float width) { trackLineWidth = width; }

    /** Datum-shift parameters take effect as soon as they are set (CoordinateSystem.setTransformParams); the map redraws with them. */
    public void applyCoordinateParams() { refresh(); }
    public void refreshLayers() { refresh(); }
    public void forceRefresh() { refresh(); }
    public void updateView() { invalidate(); }
    public void updateLayers() { invalidate(); }
    public void updateSelection() { invalidate(); }

    public void invalidate() {
        if (mapControl != null) mapControl.postInvalidate();
    }

    public void redraw() {
        invalidate();
    }

    public void stopRender() {
        drawToken.cancel();
    }

    public void setMarkerPoint(GeoPoint point) {
        markerPoint = point;
    }

    public void setMarkerMode(int mode) {
        markerMode = mode;
    }

    public void clearMarker() {
        markerPoint = null;
        invalidate();
    }

    /** With the rolling shutter the layers are drawn on the left half only, the base map showing on the right. */
    public void setRollingShutterEnabled(boolean enabled) {
        rollingShutter = enabled;
    }

    public void draw(Canvas canvas) {
        draw(canvas, null);
    }

    /** Draws the base tiles, then each visible layer's features, selection and overlay drawing. */
    public void draw(Canvas canvas, map.tile.layers.TileLayerManager tiles) {
        for (GeoMapListener l : listeners) l.onDrawStart();
        canvas.drawColor(Color.WHITE);
        if (tiles != null) tiles.draw(canvas, viewport);
        CancelToken token = drawToken;
        int saved = canvas.save();
        if (rollingShutter) canvas.clipRect(0, 0, canvas.getWidth() / 2f, canvas.getHeight());
        for (MapLayer l : layers) {
            if (!l.isVisibleAt(viewport)) continue;
            if (l instanceof BaseLayer) {
                BaseLayer b = (BaseLayer) l;
                b.drawFeatures(canvas, viewport, token);
                b.drawSelection(canvas, viewport);
            }
            l.draw(canvas, viewport, token);
            for (GeoMapListener g : listeners) g.onUpdate();
        }
        canvas.restoreToCount(saved);
        if (markerPoint != null) {
            PointF s = viewport.geoToScreen(markerPoint);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4);
            paint.setStyle(markerMode == 2 ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
            canvas.drawCircle(s.x, s.y, 12, paint);
        }
        for (GeoMapListener l : listeners) l.onFinish();
    }

    // Selection.
    private Envelope pickBox(PointF p) {
        GeoPoint a = viewport.screenToGeo(new PointF(p.x - PICK_TOLERANCE, p.y + PICK_TOLERANCE));
        GeoPoint b = viewport.screenToGeo(new PointF(p.x + PICK_TOLERANCE, p.y - PICK_TOLERANCE));
        return new Envelope(coordinateSystem, Math.min(a.getX(), b.getX()), Math.max(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()), Math.max(a.getY(), b.getY()));
    }

    /**
     * The topmost feature under the screen point. A feature not yet selected is selected (SelectOne
     * replaces the selection); a selected one is deselected and comes back with no layer.
     */
    public FeatureRecord pick(PointF point, SelectMode mode) {
        Envelope box = pickBox(point);
        for (int i = layers.size() - 1; i >= 0; i--) {
            MapLayer l = layers.get(i);
            if (!(l instanceof BaseLayer) || !l.isVisibleAt(viewport) || !((BaseLayer) l).isSelectable()) continue;
            BaseLayer b = (BaseLayer) l;
            FeatureRecord r = b.selectByPoint(point);
            if (r == null) r = b.findSelection(box);
            if (r != null) {
                if (r.getLayer() != null) {
                    if (mode == SelectMode.SelectOne) clearSelection();
                    b.selectId(r.getId());
                }
                invalidate();
                return r;
            }
        }
        if (mode == SelectMode.SelectOne) clearSelection();
        return null;
    }

    /** Base maps (tiles) hold no features to pick. */
    public FeatureRecord pickBase(PointF point, SelectMode mode) {
        return null;
    }

    /** The selected feature under the point, if any. */
    public FeatureRecord pickSelected(PointF point) {
        Envelope box = pickBox(point);
        for (MapLayer l : layers) {
            if (!(l instanceof BaseLayer)) continue;
            BaseLayer b = (BaseLayer) l;
            if (b.getSelectedItems().isEmpty()) continue;
            FeatureRecord r = b.findSelection(box);
            if (r != null) return r;
        }
        return null;
    }

    /** Selects, by the mode, the features meeting the geometry's box. */
    public List<FeatureRecord> addRecord(Geometry2 geometry, SelectMode mode) {
        Envelope box = geometry.getEnvelope();
        Envelope e = CoordinateSystem.transform(box.getCoordinateSystem(), coordinateSystem, box);
        if (mode == SelectMode.SelectOne) clearSelection();
        for (MapLayer l : layers) {
            if (l instanceof BaseLayer && l.isVisibleAt(viewport)) {
                ((BaseLayer) l).applySelection(e, mode == SelectMode.SelectOne ? SelectMode.SelectNew : mode);
            }
        }
        invalidate();
        return getSelection();
    }

    public List<FeatureRecord> getSelection() {
        List<FeatureRecord> out = new ArrayList<>();
        for (MapLayer l : layers) if (l instanceof BaseLayer) out.addAll(((BaseLayer) l).getSelectedItems());
        return out;
    }

    public List<FeatureRecord> getSelectedFeatures() {
        return getSelection();
    }

    public List<FeatureRecord> getSelectedRecords() {
        return getSelection();
    }

    public boolean hasSelection() {
        return !getSelection().isEmpty();
    }

    public void clearSelection() {
        for (MapLayer l : layers) if (l instanceof BaseLayer) ((BaseLayer) l).clearSelection();
    }

    /** Clears the selection and redraws. */
    public void reset() {
        clearSelection();
        invalidate();
    }

    public List<SketchResult> getSketchResults() {
        return sketchResults;
    }

    private boolean busy;
    private int mapState;
    private final List<Object> records = new ArrayList<>();
    private final List<Object> newRecords = new ArrayList<>();
    private final List<Object> identifyResults = new ArrayList<>();

    public boolean isBusy() { return busy; }
    public void setBusy(boolean busy) { this.busy = busy; }
    public int getMapState() { return mapState; }
    public void setMapState(int state) { mapState = state; }
    /** The records the current tool works on (selected or found). */
    public List<Object> getRecords() { return records; }
    /** The records made by the last finished sketches. */
    public List<Object> getNewRecords() { return newRecords; }
    public List<Object> getIdentifyResults() { return identifyResults; }

    /** Screen and map conversions of the control showing this map. */
    public MapControl getDisplayTransform() {
        return mapControl;
    }

    /** The full extent of the layers; with the base map, at least the current view. */
    public Envelope getFullExtent(boolean withBaseMap) {
        Envelope e = layersExtent();
        if (e == null || withBaseMap) {
            Envelope view = viewport.getBounds();
            if (e == null) return view;
            e.union(view);
        }
        return e;
    }

    public void onMapLoaded() {
        Envelope e = layersExtent();
        if (e != null) zoomTo(e);
        else refresh();
        for (GeoMapListener l : listeners) l.onMapLoaded();
    }

    /** Removes the overlays (the layers that are not feature layers). */
    public void clearOverlays() {
        for (MapLayer l : layers) {
            if (!(l instanceof BaseLayer) || !((BaseLayer) l).isLabelable()) layers.remove(l);
        }
        invalidate();
    }

    /** The overlays (the layers that are not feature layers) by name. */
    public java.util.HashMap<String, app.map.overlay.MapOverlay> getOverlayMap() {
        java.util.HashMap<String, app.map.overlay.MapOverlay> overlays = new java.util.HashMap<>();
        for (MapLayer l : layers) {
            if (!(l instanceof BaseLayer) || !((BaseLayer) l).isLabelable()) overlays.put(l.getName(), l);
        }
        return overlays;
    }

    private app.map.overlay.TeammateOverlay teammateOverlay;
    private app.map.overlay.MarkerOverlay markerOverlay;

    public app.map.overlay.TeammateOverlay createTeammateOverlay() {
        removeTeammateOverlay();
        teammateOverlay = new app.map.overlay.TeammateOverlay(mapControl.getContext());
        addLayer(teammateOverlay);
        return teammateOverlay;
    }

    public app.map.overlay.TeammateOverlay getTeammateOverlay() { return teammateOverlay; }

    public void removeTeammateOverlay() {
        if (teammateOverlay != null) layers.remove(teammateOverlay);
        teammateOverlay = null;
        invalidate();
    }

    public app.map.overlay.MarkerOverlay initMarkerOverlay() {
        if (markerOverlay == null) {
            markerOverlay = new app.map.overlay.MarkerOverlay(mapControl.getContext());
            addLayer(markerOverlay);
        }
        return markerOverlay;
    }

    public app.map.overlay.MarkerOverlay getMarkerOverlay() { return markerOverlay; }

    public void clearMarkerOverlay() {
        if (markerOverlay != null) markerOverlay.clearMarkers();
        invalidate();
    }

    // Listeners, GPS, state.
    public void addListener(GeoMapListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(GeoMapListener l) {
        listeners.remove(l);
    }

    public GpsHelper getGpsProvider() {
        if (gpsProvider == null && mapControl != null) gpsProvider = GpsHelper.getInstance(mapControl.getContext());
        return gpsProvider;
    }

    public void setGpsProvider(GpsHelper gps) {
        this.gpsProvider = gps;
    }

    public boolean isTouchLocked() { return touchLocked; }
    public void setTouchLocked(boolean locked) { touchLocked = locked; }
    public boolean isDirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public String getMapTitle() { return title; }
    public void setMapTitle(String title) { this.title = title; }
    public String getMapRemark() { return remark; }
    public void setMapRemark(String remark) { this.remark = remark; }

    // The recording in progress: a TrackOverlay drawn on this map, in the track line's colour.
    private app.map.overlay.TrackOverlay trackLayer;

    /** The layer of the recording in progress; made on first use, drawn once added to the layers. */
    public app.map.overlay.TrackOverlay getTrackLayer() {
        if (trackLayer == null) {
            trackLayer = new app.map.overlay.TrackOverlay(mapControl);
            trackLayer.showOn(mapControl);
        }
        return trackLayer;
    }

    public void setTrackLineColor(int color) { getTrackLayer().setTrackColor(color); }

    public app.map.symbol.line.LineSymbol getTrackStyle() { return getTrackLayer().getTrackStyle(); }

    public void setTrackStyle(app.map.symbol.line.LineSymbol style) { getTrackLayer().setTrackStyle(style); }

    /** The map keeps its own layers and styles: its layer and style manager is the map itself. */
    public GeoMap getLayerManager() { return this; }

    public GeoMap getStyleManager() { return this; }

    /** The selected features of the track layer, the first one picked first. */
    public List<FeatureRecord> getTrackList() {
        ArrayList<FeatureRecord> list = new ArrayList<>();
        for (FeatureRecord r : getSelection()) {
            if (trackLayer != null && r.getLayer() == trackLayer) list.add(r);
        }
        return list;
    }

    /** The feature layer of that name, or of that table (its source's name); null when the map has none. */
    public app.map.layer.FeatureLayer getLayer(String name) {
        for (MapLayer l : layers) {
            if (l instanceof app.map.layer.FeatureLayer && name != null) {
                app.map.layer.FeatureLayer fl = (app.map.layer.FeatureLayer) l;
                if (name.equals(l.getLayerName())
                        || (fl.getSource() != null && name.equalsIgnoreCase(fl.getSource().getName()))) return fl;
            }
        }
        return null;
    }

    /** Selects that record alone in the layer showing its table and brings its geometry into view. */
    public void locateRecord(String tableName, String recordId) {
        for (MapLayer l : layers) {
            if (!(l instanceof BaseLayer)) continue;
            BaseLayer b = (BaseLayer) l;
            com.draderio.core.data.table.TableInfo table = b.getTable();
            if (table == null || !table.getTableName().equals(tableName)) continue;
            clearSelection();
            b.selectId(recordId);
            Object row = b.loadRecord(recordId);
            Object geometry = row == null ? null : ((com.draderio.core.data.table.CheckErrorRecord) row).getGeometry();
            if (geometry instanceof Geometry2) {
                Envelope e = ((Geometry2) geometry).getEnvelope();
                if (e.getWidth() > 0 || e.getHeight() > 0) zoomTo(e);
                else centerAt(new GeoPoint(e.getCoordinateSystem(), e.getMinX(), e.getMinY()));
            }
            invalidate();
            return;
        }
    }

    /** Centres the view on a point given in the map's own coordinates. */
    public void setCenter(double x, double y) {
        viewport.setCenterCoords(x, y);
    }

    /** Applies the centre and scale set so far: the layers are queried again for that view. */
    public void applyExtent() {
        refresh();
    }

    /**
     * Sets the map's system; keepCenter carries the view's centre over into it, else the view is
     * left for the caller to set (as a project's stored extent does).
     */
    public void setCoordinateSystem(CoordinateSystem cs, boolean keepCenter) {
        if (keepCenter) {
            setCoordinateSystem(cs);
            return;
        }
        this.coordinateSystem = cs;
        CoordinateSystem.setCurrent(cs);
        viewport.setCoordSystem(cs);
    }

    /** Centres the view on a geometry (its point, or the centre of its bounding box). */
    public void moveTo(Geometry2 geometry) {
        centerAt(geometry.getPoint());
    }

    /** Shows the whole geometry: the view takes its bounding box. */
    public void zoomTo(Geometry2 geometry) {
        zoomTo(geometry.getEnvelope());
    }
}
