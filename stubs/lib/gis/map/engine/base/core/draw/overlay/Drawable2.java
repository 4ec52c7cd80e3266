// Stand-in for the map engine's drawable: something that draws itself over the map.
package lib.gis.map.engine.base.core.draw.overlay;

import android.graphics.Canvas;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public interface Drawable2 {
    void draw(Canvas canvas, MapViewport viewport);
}
