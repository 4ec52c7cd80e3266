// Stand-in for the map engine's layer: anything GeoMap holds and draws (feature layers, tile
// layers, overlays), with a name, visibility and scale range.
package app.map.layer;

import android.graphics.Canvas;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.render.CancelToken;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public abstract class MapLayer implements mapzone.gis.engine.core.api.map.layer.GeoLayer, app.map.data.LayerEntry,
        app.map.overlay.MapOverlay {
    private String name = "";
    private boolean visible = true;
    private double minScale;
    private double maxScale;

    public String getLayerName() {
        return name;
    }

    public String getName() {
        return getLayerName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLayerName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    /** 0 means no limit; minScale is the largest scale denominator shown, maxScale the smallest. */
    public void setScaleRange(double minScale, double maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    /** Visible and inside its scale range at the viewport's scale. */
    public boolean isVisibleAt(MapViewport view) {
        if (!visible) return false;
        double scale = view.getScale();
        return (minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale);
    }

    private String title;
    private boolean selected;
    private boolean selectable = true;
    private boolean modifiable = true;
    private boolean snapable = true;

    /** The name shown to the user; the layer name when none is set. */
    public String getTitle() { return title == null ? getLayerName() : title; }
    public void setTitle(String title) { this.title = title; }
    public String getLayerKey() { return getLayerName(); }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isSelectable() { return selectable; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }
    public boolean isModifiable() { return modifiable; }
    public void setModifiable(boolean modifiable) { this.modifiable = modifiable; }
    public boolean isSnapable() { return snapable; }
    public void setSnapable(boolean snapable) { this.snapable = snapable; }
    public boolean isFeatureLayer() { return false; }
    public boolean isWebLayer() { return false; }

    /** Inside its scale range at the viewport's scale. */
    public boolean isInViewport(MapViewport view) {
        double scale = view.getScale();
        return (minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale);
    }

    public boolean isInScale() { return inScale; }
    public void setInScale(boolean inScale) { this.inScale = inScale; }
    private boolean inScale = true;

    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    public Envelope getExtent() {
        return null;
    }

    public boolean isTouchable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public void draw(Canvas canvas, MapViewport view, CancelToken token) {
    }

    /** The entry of the map's layer list: this layer. */
    @Override
    public MapLayer getLayer() {
        return this;
    }

    /** Only feature layers keep an editing state (BaseLayer); other layers take none. */
    public void setEditing(boolean editing) {
    }
}
