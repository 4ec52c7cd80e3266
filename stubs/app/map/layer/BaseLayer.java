// Stand-in for the map engine's base of drawable, selectable layers: GeoMap queries, draws,
// selects and labels through these members; FeatureLayer and the overlays fill them in.
package app.map.layer;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.data.FeatureRecord;
import app.map.geometry.Envelope;
import app.map.layer.feature.FeatureList;
import app.map.render.CancelToken;
import app.map.render.Renderer;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import workspace.model.QueryRequest;

public abstract class BaseLayer extends MapLayer {
    protected Map<String, String> selectedIds = new HashMap<>();
    protected Map<String, String> labelIds = new HashMap<>();
    protected List<FeatureRecord> selectedItems = new ArrayList<>();
    private boolean showLabel = true;
    private boolean ready = true;

    public CoordinateSystem getSpatialReference() {
        return getCoordinateSystem();
    }

    /** The box the layer occupies; the overlays answer null. */
    public Envelope getLayerType() {
        return getExtent();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public boolean isLabelable() {
        return false;
    }

    @Override
    public boolean isFeatureLayer() {
        return isLabelable();
    }

    public void unSelectAll() {
        clearSelection();
    }

    private boolean alwaysVisible;
    private boolean editing;

    /** The attribute table behind the layer; null for layers without one. */
    public com.draderio.core.data.table.TableInfo getTable() {
        return null;
    }

    public com.draderio.core.data.table.TableInfo getTableInfo() {
        return getTable();
    }

    public com.draderio.core.data.table.TableInfo getDataTable() {
        return getTable();
    }

    /** A feature layer may be edited while it is modifiable (the map's edit layers). */
    @Override
    public boolean isEditable() { return isModifiable(); }
    public boolean isEditing() { return editing; }
    public void setEditing(boolean editing) { this.editing = editing; }
    public boolean isAlwaysVisible() { return alwaysVisible; }
    public void setAlwaysVisible(boolean alwaysVisible) { this.alwaysVisible = alwaysVisible; }
    /** The largest scale denominator the layer shows at (0: no limit). */
    public double getZoomOutScale() { return getMinScale(); }
    public void setZoomOutScale(double scale) { setScaleRange(scale, getMaxScale()); }
    /** The smallest scale denominator the layer shows at (0: no limit). */
    public double getZoomInScale() { return getMaxScale(); }
    public void setZoomInScale(double scale) { setScaleRange(getMinScale(), scale); }

    @Override
    public boolean isVisibleAt(MapViewport view) {
        return alwaysVisible ? isVisible() : super.isVisibleAt(view);
    }

    public boolean canDrawFeatures(MapViewport view) {
        return isVisibleAt(view);
    }

    public boolean canDrawLabels(MapViewport view) {
        return isVisibleAt(view) && showLabel;
    }

    public Renderer getRenderer() {
        return null;
    }

    public FeatureList getFeatures() {
        return null;
    }

    /** Loads the features of the viewport (called by GeoMap.refresh) through queryFeatures. */
    public void query(MapViewport view, CancelToken token, CoordinateSystem mapSrs, int taskId) {
        queryFeatures(view.getMapInfo(), token, mapSrs, view, taskId);
    }

    /** Loads the features inside the request's box; layers backed by data override it. */
    public void queryFeatures(QueryRequest filter, CancelToken token, CoordinateSystem mapSrs, MapViewport view, int taskId) {
    }

    public void drawFeatures(Canvas canvas, MapViewport view, CancelToken token) {
    }

    public void drawSelection(Canvas canvas, MapViewport view) {
    }

    /** The attribute record of a feature; null for layers without a table. */
    /** The feature's record of the layer's table, with its geometry; null when there is none. */
    public Object loadRecord(String id) {
        com.draderio.core.data.table.TableInfo table = getTable();
        if (table == null || id == null || !id.matches("\\d+")) return null;
        com.draderio.core.data.table.QueryResult rows = table.query("*", "pk_uid=" + id);
        com.draderio.core.data.table.CheckErrorRecord row = rows == null ? null : rows.getRecord(0);
        if (row != null && table.getLayer() != null) row.setGeometry(table.getLayer().loadFeatureGeometry(id));
        return row;
    }

    public void selectId(String id) {
        if (!selectedIds.containsKey(id)) {
            selectedIds.put(id, id);
            selectedItems.add(new FeatureRecord(this, id));
        }
    }

    public void deselectId(String id) {
        selectedIds.remove(id);
        selectedItems.remove(new FeatureRecord(this, id));
    }

    /** Toggles the feature's selection. */
    public void select(String id) {
        if (selectedIds.containsKey(id)) deselectId(id);
        else selectId(id);
    }

    public boolean isSelected(String id) {
        return selectedIds.containsKey(id);
    }

    public void clearSelection() {
        selectedIds.clear();
        selectedItems.clear();
    }

    public List<FeatureRecord> getSelectedItems() {
        return selectedItems;
    }

    public void addLabelId(String id) {
        labelIds.put(id, id);
    }

    public void clearLabelIds() {
        labelIds.clear();
    }

    public List<FeatureRecord> applySelection(Envelope extent, SelectMode mode) {
        return selectedItems;
    }

    public FeatureRecord findSelection(Envelope extent) {
        return null;
    }

    public FeatureRecord selectByPoint(PointF screenPoint) {
        return null;
    }

    public boolean selectFeatures(Envelope ext, List<SelectedItem> selected) {
        return false;
    }

    public boolean selectByEnvelope(GeoPoint point, List<SelectedItem> selected, CoordinateSystem mapSrs) {
        return false;
    }

    /** The selected records whose ids are in the list. */
    public List<FeatureRecord> findByNames(List<String> ids) {
        List<FeatureRecord> out = new ArrayList<>();
        for (FeatureRecord r : selectedItems) if (ids.contains(r.getId())) out.add(r);
        return out;
    }
}
