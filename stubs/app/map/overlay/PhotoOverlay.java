// Stand-in for the map engine's photo overlay: photos placed at their positions, drawn as small
// frames on the map.
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.geometry.GeoPoint;
import app.map.layer.BaseLayer;
import app.map.render.CancelToken;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class PhotoOverlay extends BaseLayer {
    /** A photo file and where it was taken. */
    public static class PhotoItem {
        private final String path;
        private final GeoPoint position;

        public PhotoItem(String path, GeoPoint position) {
            this.path = path;
            this.position = position;
        }

        public String getPath() { return path; }
        public GeoPoint getPosition() { return position; }
    }

    private final List<PhotoItem> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoOverlay() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.MAGENTA);
    }

    public void addItem(PhotoItem item) { items.add(item); }
    public List<PhotoItem> getItems() { return items; }
    public void clear() { items.clear(); }

    @Override
    public void draw(Canvas canvas, MapViewport view, CancelToken token) {
        for (PhotoItem i : items) {
            PointF s = view.geoToScreen(i.getPosition());
            canvas.drawRect(s.x - 12, s.y - 12, s.x + 12, s.y + 12, paint);
        }
    }
}
