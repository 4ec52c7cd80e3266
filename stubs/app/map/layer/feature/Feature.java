// Stand-in for the map engine's drawn feature: id, geometry in the map's system, its symbol or
// record; draws itself and answers hit tests.
package app.map.layer.feature;

import android.graphics.Canvas;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.layer.BaseLayer;
import app.map.layer.SelectedItem;
import app.map.render.Renderer;
import app.map.symbol.Symbol;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public class Feature {
    private final BaseLayer layer;
    private final String id;
    private final Geometry2 geometry;
    private final CoordinateSystem mapSrs;
    private Symbol symbol;
    private Object record;

    public Feature(BaseLayer layer, String id, Geometry2 geometry, CoordinateSystem mapSrs) {
        this.layer = layer;
        this.id = id;
        this.geometry = geometry;
        this.mapSrs = mapSrs;
    }

    public String getId() { return id; }
    public Geometry2 getGeometry() { return geometry; }
    public BaseLayer getLayer() { return layer; }
    public void setSymbol(Symbol symbol) { this.symbol = symbol; }
    public void setRecord(Object record) { this.record = record; }
    public Object getRecord() { return record; }

    /** The set symbol, else the layer renderer's symbol for the record. */
    public Symbol getSymbol() {
        if (symbol != null) return symbol;
        Renderer r = layer == null ? null : layer.getRenderer();
        return r == null ? null : r.getSymbol(record);
    }

    public void draw(Canvas canvas, MapViewport queried, MapViewport view) {
        drawWithStyle(getSymbol(), canvas, queried, view);
    }

    public void drawWithStyle(Symbol style, Canvas canvas, MapViewport queried, MapViewport view) {
        if (style != null) style.draw(geometry, canvas, view);
    }

    /** True when the geometry meets the box (a point box: within the box's own size). */
    public boolean intersects(Envelope ext) {
        Geometry box = new GeometryFactory().toGeometry(ext.toJts());
        return geometry.toJts().intersects(box);
    }

    public SelectedItem selectIn(Envelope ext) {
        return intersects(ext) ? new SelectedItem(layer, id, geometry) : null;
    }

    /** The item when the data feature lies at the point (in the point's system). */
    public static SelectedItem selectAt(BaseLayer layer, workspace.model.Feature feature, GeoPoint point) {
        Geometry2 g = feature.getGeometry();
        if (g == null) return null;
        Geometry p = new GeometryFactory().createPoint(new org.locationtech.jts.geom.Coordinate(point.getX(), point.getY()));
        return g.toJts().distance(p) <= 1e-9 || g.toJts().covers(p) ? new SelectedItem(layer, feature.getId(), g) : null;
    }
}
