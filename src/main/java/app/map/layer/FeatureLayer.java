/*
 * Turns the rows of one workspace layer into drawable features and labels, and answers draw,
 * hit-test and selection requests against them. queryFeatures locks the workspace through
 * MapCache, reads each geometry from the layer's cursor, widens it, transforms and projects it,
 * and queues a label when labels are shown and a filter is set. It then loads attributes for the
 * collected ids, unlocks the workspace, and swaps the new lists in under the lock. Drawing,
 * selection and label hit tests read those same lists while holding that lock, so they see either
 * the old set or the new one, never a half-built list. setRenderer tunes the highlight symbol that
 * drawSelection uses.
 */
package app.map.layer;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzLabelPosition;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.common.RunLogger;

import applog.AppLog;
import geo.map.base.core.sdk.cache.map.MapCache;
import app.map.data.FeatureRecord;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.srs.GeometryCursor;
import app.map.geometry.util.GeoUtils;
import app.map.label.Filter;
import app.map.label.LabelCache;
import app.map.render.CancelToken;
import app.map.render.CategorizedRenderer;
import app.map.render.Renderer;
import app.map.render.SingleSymbolRenderer;
import app.map.renderer.SymbolRenderer;
import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;
import app.map.symbol.TextStyle;
import app.map.symbol.line.LineSymbol;
import app.map.symbol.marker.MarkerSymbol;
import app.map.symbol.fill.FillSymbol;
import workspace.model.QueryRequest;
import workspace.model.Cursor2;
import workspace.model.Feature;
import workspace.model.Layer;
import workspace.model.Editable2;
import workspace.model.Workspace;

import app.map.layer.feature.FeatureList;
import app.map.layer.feature.LabelFeature;
import app.map.layer.feature.LabelList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class FeatureLayer extends BaseLayer {
    /**
     * Display name returned by getLayerName; the constructor taking a name replaces the table name
     * set here.
     */
    private String layerName;

    public String getWhereClause() {
        return whereClause;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Label filter; when it is set and labels are shown, queryFeatures builds label features and
     * attachAttributes also fetches the fields the filter text names.
     */
    private Filter filter;
    private mzLabelPosition labelPosition;
    /**
     * Starts as an empty string and changes only through setWhereClause; queryFeatures takes its
     * conditions from the QueryRequest argument instead.
     */
    private String whereClause;
    /**
     * Layer from the workspace model that supplies geometry type, spatial reference, extent and
     * the table to query.
     */
    private Layer source;

    private int alpha = 255;

    /**
     * Derives the highlight symbol from the layer, so its concrete subclass must match what
     * setRenderer casts to for the layer's geometry type.
     */
    public FeatureLayer(Layer layer) {
        this.whereClause = "";
        layerName = layer.getTableName();
        source = layer;

        symbol = MathUtil.createHighlightSymbol(layer);
        MathUtil.createTextStyle(layer);
        labelPosition = new mzLabelPosition();
    }

    private Renderer renderer;

    /**
     * Takes the workspace for the path from the MapCache singleton and logs before and after. Each
     * call must be paired with unlockObject, which queryFeatures does in its finally block.
     */
    private Workspace lockObject(String path) {
        AppLog.log("GISLog", this, "[" + getLayerName() + "]", "lockObject Begin");
        Workspace workspace = (Workspace) MapCache.getInstance().lock(path);
        AppLog.log("GISLog", this, "[" + getLayerName() + "]", "lockObject sucess:" + workspace.getPath());
        return workspace;
    }

    public mzLabelPosition getLabelPosition() {
        return labelPosition;
    }

    public String getFilterText() {
        if (filter == null)
            return "";
        return filter.getText(false);
    }

    /**
     * Gives a table only when the source is Editable2; in every other case it returns null, and
     * attachAttributes then works with an empty record list.
     */
    public TableInfo getTable() {
        if (source == null) {
            return null;
        }
        if (source instanceof Editable2) {
            return ((Editable2) source).getEditObject();
        }
        return null;
    }

    /**
     * Holds label data that depends on the filter; setFilter clears it so labels are rebuilt with
     * the new filter text.
     */
    private LabelCache labelCache = new LabelCache();
    /**
     * Highlight symbol that drawSelectionFeatures uses for selected features; setRenderer changes
     * it in place.
     */
    private Symbol symbol;
    private TextStyle textStyle = new TextStyle();
    private FeatureList features = new FeatureList();
    private LabelList labelFeatures = new LabelList();

    /**
     * Copies the renderer's default symbol into the highlight symbol, making it larger or thicker
     * so a selection stands out. Example: a marker of size 10 becomes 16 when its type is SVG and
     * 11 otherwise, and a line of width 2 becomes 8 wide. Only a SymbolRenderer changes the style;
     * other renderers are stored and the highlight is left unchanged. If the default entry holds
     * the wrong symbol class for the geometry, the matching default symbol from MathUtil is used.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        if (source.getGeometryType().equals(GeometryType.GeometryTypePoint)
                || source.getGeometryType().equals(
                GeometryType.GeometryTypeMultiPoint)) {
            MarkerSymbol st = (MarkerSymbol) symbol;
            if (renderer instanceof SymbolRenderer) {
                Symbol render_sy = ((SymbolRenderer) renderer).getDefaultEntry().getSymbol();
                MarkerSymbol render_st = (render_sy) instanceof MarkerSymbol ? (MarkerSymbol) render_sy
                        : (MarkerSymbol) MathUtil.getDefaultPointSymbol();
                st.setColor(render_st.getColor());
                if (render_st.getType().equals("SVG")) {
                    st.setSize(render_st.getSize() * 1.6f);
                } else {
                    st.setSize(render_st.getSize() * 1.1f);
                }
                st.setOffsetX(0.0f);
                st.setOffsetY(0.0f);
                st.setType(render_st.getType());
                st.setHighlight(true);

            }
        } else if (source.getGeometryType().equals(
                GeometryType.GeometryTypePolygon)
                || source.getGeometryType().equals(
                GeometryType.GeometryTypeMultiPolygon)) {
            FillSymbol st = (FillSymbol) symbol;
            if (renderer instanceof SymbolRenderer) {
                Symbol render_sy = ((SymbolRenderer) renderer).getDefaultEntry().getSymbol();
                FillSymbol render_st = (render_sy) instanceof FillSymbol ? ((FillSymbol) render_sy)
                        : (FillSymbol) MathUtil.getDefaultFillSymbol();
                st.setOutlineWidth(render_st.getOutlineWidth() + 0.2f);
                st.setAlpha(255);
            }
        } else if (source.getGeometryType().equals(
                GeometryType.GeometryTypeMultiPolyline)
                || source.getGeometryType().equals(
                GeometryType.GeometryTypePolyline)) {
            LineSymbol st = (LineSymbol) symbol;
            if (renderer instanceof SymbolRenderer) {
                Symbol render_sy = ((SymbolRenderer) renderer).getDefaultEntry().getSymbol();
                LineSymbol render_st = (render_sy instanceof LineSymbol) ? (LineSymbol) render_sy
                        : (LineSymbol) MathUtil.getDefaultLineSymbol();
                st.setWidth(render_st.getWidth() * 4.0f);
                st.setOutlineWidth(render_st.getOutlineWidth() + 0.2f);
            }
        }
    }

    public FeatureLayer(Layer layer, String layerName) {
        this(layer);
        this.layerName = layerName;
    }

    /**
     * Guards features and labelFeatures against a draw, hit test or selection running while
     * queryFeatures replaces them.
     */
    private final Object lock = new Object();


    /**
     * Builds a new feature list and label list off the lock and publishes them only at the end.
     * Old features stay drawable while the query runs. A cancel seen during the loop clears both
     * the old and the new lists, so the layer shows nothing until the next query succeeds. The
     * finally block closes the cursor if it is still open and unlocks the workspace on every path
     * after the cursor is obtained.
     */
    public void queryFeatures(QueryRequest filter,
                              CancelToken token,
                              CoordinateSystem mapSrs,
                              MapViewport view,
                              int taskId) {

        Workspace workspace = lockObject(source.getWorkspace().getPath());
        // Looks the layer up again by name in the locked workspace so the query runs against that
        // instance rather than the cached source.
        Layer layer = workspace.getLayerByName(source.getName());
        System.currentTimeMillis();
        Cursor2 cursor = layer.query(filter, token);
        // A null cursor means nothing to process; the workspace is unlocked and the current
        // features are kept.
        if (cursor == null) {
            unlockObject(workspace);
            return;
        }
        FeatureList oFeatures = new FeatureList();
        LabelList oLabelFeatures = new LabelList();
        try {
        RunLogger.log("图层要素查询完成：" + "本次查询的任务id为" + taskId + "  图层为：" + this.getLayerName() + "  开始对要素进行处理");

        // count is the number of cursor rows read, skipped rows included, and it drives the cancel
        // check. oIds collects accepted ids as "id," pairs for the attribute query.
        int count = 0;
        StringBuilder oIds = new StringBuilder();

        Envelope roi = filter.getGeometry();
        // The features are positioned against this snapshot of the viewport, which drawFeatureList
        // hands to each feature along with the live view.
        oFeatures.setViewport(view.clone()); //保存当前切面数据
        // Transform from the layer's spatial reference to the reference of the query region,
        // applied to each geometry before it is projected.
        GeometryCursor gc = CoordinateSystem.createTransform(source.getSpatialRef(), roi.getSpatialRef());

        System.currentTimeMillis();
        while (!cursor.isEnd()) {
            ++count;

            // The token is checked on every fifth row only, at counts 5, 10, 15 and so on.
            if ((count % 5) == 0) {
                if (token != null) {
                    if (token.isCanceled()) {
                        synchronized (lock) {
                            clearFeatures(features, labelFeatures); //将旧数据都清除掉
                            clearFeatures(oFeatures, oLabelFeatures); //将新数据清空
                        }
                        return; //会撤销图层要素绘制
                    }
                }
            }

            Geometry2 geom = cursor.getGeometry(); //读取要素的geometry
            String id = cursor.getPosition();
            app.map.layer.feature.Feature feature = null;
            if (geom != null) {
                // Widens lines and polygons by the request tolerance with a factor of 2.5; points
                // pass through unchanged.
                expandGeometry(geom, filter.getTolerance(), 2.5);
                mzLabelPosition position = this.getLabelPosition();
                GeoPoint labelPt = null;
                // The label point is computed before the transform, so it stays in the geometry's
                // coordinates at that step.
                if (this.isShowLabel() && this.getFilter() != null) {
                    GeoPoint computedPt = GeoUtils.computeLabelPoint(geom, position);
                    labelPt = new GeoPoint(computedPt.getSpatialRef(),
                            computedPt.getX(), computedPt.getY());
                }
                gc.apply(geom);
                // projectGeometry makes a new geometry, so the cursor's internal geometry is
                // released next and geom must not be used afterwards.
                Geometry2 outgeom = projectGeometry(geom, roi);
                mzGeometry oldGeometry = geom.getInternalGeometry();
                oldGeometry.release();
                // Geometry types that projectGeometry does not handle give null; the row is
                // skipped, and its id is not sent for attributes.
                if (outgeom == null){
                    cursor.next();
                    continue;
                }
                feature = new app.map.layer.feature.Feature(this, id, outgeom, mapSrs);
                LabelFeature lf = null;
                if (labelPt != null) {
                    lf = new LabelFeature(this, labelCache, id, outgeom, this.filter);
                    lf.setLabelPoint(labelPt);
                    oLabelFeatures.add(lf);
                }
                oFeatures.add(feature); //在这里加入
                oIds.append(id).append(",");
            }

            cursor.next();
        }
        cursor.close();
        cursor = null;
        RunLogger.log("图层要素处理完成：" + "本次查询的任务id为" + taskId + "  图层为：" + this.getLayerName() + "  处理" + oFeatures.size() + "个要素");
        // Runs while the workspace is still locked, so the provider it is given belongs to the
        // locked workspace.
        attachAttributes(oIds, oFeatures, oLabelFeatures, workspace
                .getProviderInfo());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            unlockObject(workspace);
        }
        // Releases the geometries of the features being replaced, then publishes the new lists as
        // one step under the lock.
        synchronized (lock) {
            clearFeatures(features, labelFeatures); //将旧数据都清除掉
            features = oFeatures; //对要素集进行赋值
            labelFeatures = oLabelFeatures;
        }
    }

    /**
     * Releases the internal geometry of each feature before emptying both lists. The labels share
     * those geometries, so they are cleared together with the features. A null feature list is
     * left untouched.
     */
    private void clearFeatures(FeatureList oFeatures, LabelList oLabelFeatures) {
        if (null == oFeatures) {
            return;
        }
        int count = oFeatures.size();
        app.map.layer.feature.Feature fea;
        for (int i = 0; i < count; i++) {
            fea = oFeatures.get(i);
            mzGeometry oldGeometry = fea.getGeometry().getInternalGeometry();
            oldGeometry.release();
        }
        oFeatures.clear();
        oLabelFeatures.clear();
    }

    private void unlockObject(Workspace workspace) {
        MapCache.getInstance().unlock(workspace.getPath(), workspace);
    }

    /**
     * Loads the attribute rows for the ids built in queryFeatures and gives them to labels and
     * features. The fields are the renderer's fields, then each part of the filter text that names
     * a table field once brackets are stripped, then pk_uid. Example: renderer fields [name] and
     * filter text "[area]", where area is a field, give "name,[area],pk_uid". The ids "3,7," lose
     * their trailing comma to form "pk_uid in (3,7)".
     */
    private void attachAttributes(StringBuilder toLoads, FeatureList features,
                                  LabelList labels, DataProvider provider) {
        if (toLoads.length() == 0)
            return;

        List<String> fields = null;
        if (this.renderer == null) {
            // getRenderer may create and store a default SymbolRenderer here, and the branches
            // below then dispatch on that stored renderer.
            fields = this.getRenderer() != null ? this.getRenderer().getFields() : null;
        } else {
            fields = this.renderer.getFields();
        }
        String fieldList = "";
        if (fields != null) {
            int length = fields.size();
            for (int i = 0; i < length; i++) {
                fieldList = fieldList + fields.get(i);
                fieldList += ",";
            }
        }

        TableInfo tab = getTable();

        String fstr = "";
        if (filter != null && toLoads.length() > 0) {
            fstr = filter.getText(true);
        }
        String[] allfStr = fstr.split(",");
        for (String string : allfStr) {
            if (tab != null && tab.getField(string.replace("[", "").replace("]", "")) != null) {
                fieldList += string + ",";
            }

        }
        fieldList += "pk_uid";
        String where = "pk_uid in (";
        if (toLoads.length() > 0) {
            where += toLoads.substring(0, toLoads.length() - 1);
        }
        where += ")";
        List<CheckErrorRecord> attrs;
        if (provider != null && tab != null) {
            attrs = tab.queryWithProvider(provider, fieldList, where).getRecords();
        } else if (tab != null) {
            attrs = tab.query(fieldList, where).getRecords();
        } else {
            attrs = new ArrayList<CheckErrorRecord>();
        }
        // Records are keyed by their pk_uid value; if two records share a key, the later one wins.
        Map<String, CheckErrorRecord> rcdsByUid = new HashMap<String, CheckErrorRecord>();
        CheckErrorRecord node = null;
        for (int i = 0; i < attrs.size(); i++) {
            node = attrs.get(i);
            rcdsByUid.put(node.getValue("pk_uid"),
                    node);
        } // for

        System.currentTimeMillis();

        for (int i = 0; i < labels.size(); i++) {
            LabelFeature roc = labels.get(i);
            node = rcdsByUid.get(roc.getId());
            if (node != null) {
                roc.setRecord(node);
            }
        } // for

        int fCount = features.size();
        // Categorized renderers give every feature the same symbol and attach no record.
        // Single-symbol renderers, and symbol renderers that are not uniform, attach the matching
        // record, which is null when none was found. A uniform symbol renderer sets its default
        // symbol. Any other renderer leaves the features untouched.
        if (renderer instanceof CategorizedRenderer) { // categorized render
            Symbol symbol = ((CategorizedRenderer)renderer).getSymbol();
            for (int i = 0; i < fCount; i++) {
                app.map.layer.feature.Feature roc = features.get(i);
                roc.setSymbol(symbol);
            }
        } else if (renderer instanceof SingleSymbolRenderer) { // single symbol render
            for (int i = 0; i < fCount; i++) {
                app.map.layer.feature.Feature roc = features.get(i);
                node = rcdsByUid.get(roc.getId());
                roc.setRecord(node);
            } // for
        } else if (renderer instanceof SymbolRenderer) {
            if (((SymbolRenderer) renderer).isUniform()) {
                Symbol symbol = ((SymbolRenderer) renderer).getDefaultEntry().getSymbol();
                for (int i = 0; i < fCount; i++) {
                    app.map.layer.feature.Feature roc = features.get(i);
                    roc.setSymbol(symbol);
                }
            } else {
                for (int i = 0; i < fCount; i++) {
                    app.map.layer.feature.Feature roc = features.get(i);
                    node = rcdsByUid.get(roc.getId());
                    roc.setRecord(node);
                } // for
            }
        } // if
    }

    /**
     * Dispatches to the GeoUtils widening for each line and polygon type; points and unknown types
     * are left unchanged.
     */
    private void expandGeometry(Geometry2 geom, double res, double screenFactor) {
        GeometryType gt = geom.getGeometryType();
        switch (gt) {
            case GeometryTypePolyline:
                GeoUtils.expandPolyline(geom, res, screenFactor);
                break;
            case GeometryTypePolygon:
                GeoUtils.expandPolygon(geom, res, screenFactor);
                break;
            case GeometryTypeMultiPolyline:
                GeoUtils.expandMultiPolyline(geom, res, screenFactor);
                break;
            case GeometryTypeMultiPolygon:
                GeoUtils.expandMultiPolygon(geom, res, screenFactor);
                break;
            default:
                break;
        }
    }

    /**
     * Points, multipoints and unknown types are copied as they are; lines and polygons are
     * projected against the region. Any other type returns null, which queryFeatures treats as a
     * skip.
     */
    private Geometry2 projectGeometry(Geometry2 geom, Envelope roi) {
        GeometryType gt = geom.getGeometryType();
        Geometry2 eval = null;
        switch (gt) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
            case GeometryTypeUnknown:
                eval = geom.copy();
                break;
            case GeometryTypePolyline:
                eval = GeoUtils.projectPolyline(geom, roi);
                break;
            case GeometryTypePolygon:
                eval = GeoUtils.projectPolygon(geom, roi);
                break;
            case GeometryTypeMultiPolyline:
                eval = GeoUtils.projectMultiPolyline(geom, roi);
                break;
            case GeometryTypeMultiPolygon:
                eval = GeoUtils.projectMultiPolygon(geom, roi);
                break;
            default:
                break;
        }
        return eval;
    }

    @Override
    public List<FeatureRecord> findByNames(List<String> listNames) {
        return super.findByNames(listNames);
    }

    @Override
    public boolean isLabelable() {
        return true;
    }


    /**
     * Draws only when the base class's canDrawFeatures allows it for this view, and holds the lock
     * so a query cannot swap the list mid-draw.
     */
    @Override
    public void drawFeatures(Canvas canvas, MapViewport view,
                             CancelToken cancelToken) {
        synchronized (lock) {
            if (canDrawFeatures(view)) {
                drawFeatureList(features, canvas, view, cancelToken);
            }
        }
    }


    /**
     * The cancel token is checked after features 0, 5, 10 and so on, so after a cancel at least
     * one more feature may still be drawn.
     */
    private void drawFeatureList(FeatureList flst, Canvas canvas,
                                 MapViewport view, CancelToken token) {
        int count = flst.size();


        for (int i = 0; i < count; i++) {
            app.map.layer.feature.Feature fe = flst.get(i);
            fe.draw(canvas, flst.getViewport(), view);
            if ((i % 5) == 0) {
                if (token != null) {
                    if (token.isCanceled()) {
                        return; //会撤销图层要素绘制
                    }
                }
            }
        }

    }

    private void drawLabelList(LabelList flst, Canvas canvas, MapViewport view) {
        int count = flst.size();


        LabelFeature lof = null;
        for (int i = 0; i < count; i++) {
            lof = flst.get(i);
            lof.draw(canvas, view);
        } // for
    }


    /**
     * Records the id in selectedIds, the map that every selection and highlight check consults,
     * and keeps the record in selectedItems.
     */
    public void addSelection(FeatureRecord fr) {
        selectedIds.put(fr.getId(), fr.getId());
        selectedItems.add(fr);
    }


    /**
     * SelectOne clears the selection first. Inside the loop, SelectNew selects each feature that
     * meets the extent and SelectXOR toggles it; no other mode changes anything there. It returns
     * the selectedItems list itself, not a copy.
     */
    public List<FeatureRecord> applySelection(Envelope extent, SelectMode mode) {
        if (mode == SelectMode.SelectOne) {
            clearSelection();
        }

        String id = null;
        synchronized (lock) {
            int count = features.size();
            app.map.layer.feature.Feature roc = null;
            for (int i = 0; i < count; i++) {
                roc = features.get(i);
                if (roc.intersects(extent)) {
                    id = roc.getId();
                    if (mode == SelectMode.SelectNew) {
                        selectId(id);
                    } else if (mode == SelectMode.SelectXOR) {
                        if (selectedIds.containsKey(id)) { // selected before
                            deselectId(id);
                        } else {
                            selectId(id);
                        }
                    }
                }
            } // for
        }
        return selectedItems;
    }


    /**
     * Returns only the first feature that meets the extent and does not select it. An already
     * selected feature is deselected and reported with a null layer, which marks it as removed.
     */
    public FeatureRecord findSelection(Envelope ext) {
        synchronized (lock) {
            int count = features.size();
            app.map.layer.feature.Feature roc = null;
            for (int i = 0; i < count; i++) {
                roc = features.get(i);
                if (roc.intersects(ext)) {
                    if (selectedIds.containsKey(roc.getId())) { // selected before
                        deselectId(roc.getId());
                        return new FeatureRecord(null, roc.getId());
                    } else {
                        return new FeatureRecord(this, roc.getId());
                    }
                }

            } // for
        }
        return null;
    }


    /**
     * Same convention as findSelection, applied to the first label whose area contains the screen
     * point.
     */
    public FeatureRecord hitTestLabels(PointF screen) {
        synchronized (lock) {
            int count = labelFeatures.size();


            LabelFeature lf = null;
            for (int i = 0; i < count; i++) {
                lf = labelFeatures.get(i);
                if (lf.contains(screen)) {
                    if (selectedIds.containsKey(lf.getId())) {
                        deselectId(lf.getId());
                        return new FeatureRecord(null, lf.getId());
                    } else {
                        return new FeatureRecord(this, lf.getId());
                    }
                }
            }
        }
        return null;
    }


    /**
     * Labels cached under the old filter text would be wrong, so the cache is emptied whenever the
     * filter changes.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
        labelCache.clear();

    }


    public void drawSelection(Canvas canvas, MapViewport view) {
        synchronized (lock) {
            drawSelectionFeatures(features, canvas, view);
        }
    }

    /**
     * Selected ids are drawn with the highlight symbol and ids in labelIds with the text style, so
     * a feature in both sets is drawn twice.
     */
    private void drawSelectionFeatures(FeatureList flst, Canvas canvas, MapViewport view) {
        int count = flst.size();

        app.map.layer.feature.Feature roc = null;
        for (int i = 0; i < count; i++) {
            roc = flst.get(i);
            if (selectedIds.containsKey(roc.getId())) {
                roc.drawWithStyle(symbol, canvas, flst.getViewport(), view);
            }

            if (labelIds.containsKey(roc.getId())) {
                roc.drawWithStyle(textStyle, canvas, flst.getViewport(), view);
            }
        }
    }


    /**
     * Collects whatever each loaded feature's selectIn reports for the extent and returns true if
     * any feature reported something; the selection state is not changed.
     */
    public boolean selectFeatures(
            Envelope ext,
            List<SelectedItem> selected
    ) {
        if (!isReady())
            return false;
        synchronized (lock) {
            int count = features.size();
            SelectedItem si = null;
            app.map.layer.feature.Feature roc = null;
            int sel = 0;
            for (int i = 0; i < count; i++) {
                roc = features.get(i);
                si = roc.selectIn(ext);
                if (si != null) {
                    sel++;
                    selected.add(si);
                }
            }
            return sel > 0;
        }
    }


    /**
     * Moves windowMin into the layer's spatial reference, then queries the source directly rather
     * than the loaded features. It passes no cancel token, and the lock stays held for the whole
     * query.
     */
    public boolean selectByEnvelope(GeoPoint windowMin,
                                    List<SelectedItem> select, CoordinateSystem mapSrs) {
        if (!isReady())
            return false;


        synchronized (lock) {
            // Created in the layer's reference at 0,0 and passed as the target of transform, which
            // fills in the query position.
            GeoPoint queryPoint = new GeoPoint(getSpatialReference(), 0, 0); //新建geopoint
            CoordinateSystem.transform(windowMin, queryPoint);
            QueryRequest qfilter = new QueryRequest("", "",
                    queryPoint.toGeometry(), -1); //要素查询
            Cursor2 cursor = getSource().query(qfilter, null);
            int sel = 0;
            Feature feature = cursor.next();
            while (feature != null) {
                SelectedItem si = app.map.layer.feature.Feature.selectAt(this, feature, queryPoint);
                if (si != null) {
                    sel++;
                    select.add(si);
                }
                feature = cursor.next();
            }
            cursor.close();
            return sel > 0;
        }

    }

    public Layer getSource() {
        return source;
    }

    @Override
    public String getLayerName() {
        return layerName;
    }

    /**
     * Falls back to a SymbolRenderer holding the default symbol for single points, lines or
     * polygons and keeps it for later calls. Multi-part types get no default, so this returns null
     * until setRenderer is called.
     */
    public Renderer getRenderer() {
        if (renderer != null) {
            return renderer;
        }

        GeometryType gt = source.getGeometryType();
        Symbol symbol = null;
        switch (gt) {
            case GeometryTypePoint:
                symbol = MathUtil.getDefaultPointSymbol();
                break;
            case GeometryTypePolyline:
                symbol = MathUtil.getDefaultLineSymbol();
                break;
            case GeometryTypePolygon:
                symbol = MathUtil.getDefaultFillSymbol();
                break;
            default:
                break;
        }
        if (symbol != null) {
            renderer = new SymbolRenderer("");
            ((SymbolRenderer) renderer).addSymbol("", symbol);
        }
        return renderer;
    }


    @Override
    public CoordinateSystem getSpatialReference() {
        return source.getSpatialRef();
    }

    /** The map engine's name for the same: the layer's data source's system. */
    @Override
    public CoordinateSystem getCoordinateSystem() {
        return getSpatialReference();
    }


    @Override
    public Envelope getExtent() {
        if (source == null) return null;
        return this.source.getExtent();
    }


    public void setWhereClause(String where) {
        whereClause = where;
    }


    /**
     * Synchronized on this object, not on lock; it returns the list itself, which the next query
     * replaces with a new one.
     */
    public synchronized FeatureList getFeatures() {
        return features;
    }

    public int getAlpha() {
        return alpha;
    }


    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }


    public GeometryType getGeometryType() {
        return source.getGeometryType();
    }


    /**
     * Draws only the labels, under the lock and when canDrawLabels allows it; features are drawn
     * by drawFeatures.
     */
    public void draw(Canvas canvas, MapViewport view, CancelToken tk) {
        synchronized (lock) {
            if (canDrawLabels(view)) {
                drawLabelList(labelFeatures, canvas, view);
            }
        }

    }


    /**
     * hitTestLabels may already have deselected the label and returned a null-layer record. If the
     * id is still in selectedIds afterwards, it is deselected here and returned with a null layer.
     */
    public FeatureRecord selectByPoint(PointF screenPoint) {
        FeatureRecord fr = hitTestLabels(screenPoint);
        if (fr != null && (selectedIds.containsKey(fr.getId()))){ //该要素已被选中，需要取消
            deselectId(fr.getId());
            fr = new FeatureRecord(null, fr.getId());
        }
        return fr;
    }
}
