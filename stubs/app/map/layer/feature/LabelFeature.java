// Stand-in for the map engine's label of a feature: text from the label filter and the feature's
// record, drawn at the label point; knows its screen box for hit tests.
package app.map.layer.feature;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import app.geometry.GeoPoint;
import app.map.label.Filter;
import app.map.label.LabelCache;
import app.map.layer.BaseLayer;
import app.map.symbol.TextStyle;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class LabelFeature {
    private static final TextStyle STYLE = new TextStyle();
    private final BaseLayer layer;
    private final LabelCache cache;
    private final String id;
    private final Geometry2 geometry;
    private final Filter filter;
    private GeoPoint labelPoint;
    private Object record;
    private final RectF box = new RectF();

    public LabelFeature(BaseLayer layer, LabelCache cache, String id, Geometry2 geometry, Filter filter) {
        this.layer = layer;
        this.cache = cache;
        this.id = id;
        this.geometry = geometry;
        this.filter = filter;
    }

    public String getId() { return id; }
    public Geometry2 getGeometry() { return geometry; }
    public GeoPoint getLabelPoint() { return labelPoint; }
    public void setLabelPoint(GeoPoint p) { labelPoint = p; }

    public void setRecord(Object record) {
        this.record = record;
        if (filter != null) cache.put(id, filter.format(record));
    }

    public String getText() {
        String t = cache.get(id);
        return t == null ? "" : t;
    }

    public void draw(Canvas canvas, MapViewport view) {
        String text = getText();
        if (labelPoint == null || text.isEmpty()) return;
        PointF s = view.geoToScreen(labelPoint);
        float w = STYLE.measureText(text);
        float h = STYLE.getTextHeight();
        box.set(s.x - w / 2, s.y - h, s.x + w / 2, s.y);
        STYLE.drawText(canvas, text, s.x, s.y);
    }

    /** Whether the screen point is on the label as last drawn. */
    public boolean contains(PointF p) {
        return box.contains(p.x, p.y);
    }
}
