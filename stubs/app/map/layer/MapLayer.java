// Stand-in for the map engine's layer: anything GeoMap holds and draws (feature layers, tile
// layers, overlays), with a name, visibility and scale range.
package app.map.layer;

import android.graphics.Canvas;

import app.geometry.crs.CoordinateSystem;
import app.map.geometry.Envelope;
import app.map.render.CancelToken;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public abstract class MapLayer {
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
}
