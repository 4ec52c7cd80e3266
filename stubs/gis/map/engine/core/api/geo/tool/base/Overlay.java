// Stand-in for the map engine's tool overlay: the current tool of a MapControl, drawn over the
// map after the layers, with an optional drawer for its operation.
package gis.map.engine.core.api.geo.tool.base;

import android.graphics.Canvas;

import java.util.HashMap;
import java.util.Map;

import lib.gis.map.engine.base.core.draw.overlay.Drawable2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public abstract class Overlay implements Drawable2, mapzone.gis.engine.core.api.map.sketch.base.MapTool {
    protected Map<Object, Object> cache = new HashMap<>();
    protected MapControl mapControl;
    private Drawable2 operationDrawer;

    public boolean onAttach(MapControl mapControl) {
        this.mapControl = mapControl;
        return true;
    }

    public boolean attach(MapControl mapControl) {
        return onAttach(mapControl);
    }

    public boolean detach() {
        return true;
    }

    public boolean onBack() {
        return false;
    }

    public void setOperationDrawer(Drawable2 drawer) {
        this.operationDrawer = drawer;
    }

    public Drawable2 getOperationDrawer() {
        return operationDrawer;
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
    }

    /** Draws the tool and then its operation drawer. */
    public void drawAll(Canvas canvas, MapViewport viewport) {
        draw(canvas, viewport);
        if (operationDrawer != null) operationDrawer.draw(canvas, viewport);
    }
}
