// Stand-in for the map engine's sketch drawing: the live sketch's vertices, line, polygon or
// measured area drawn plainly over the map.
package app.gis.mobile.map.core.engine.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

import app.geometry.GeoPoint;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class SketchRenderer {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vertex = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SketchRenderer() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(4);
        line.setColor(Color.rgb(255, 80, 0));
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(80, 255, 140, 0));
        vertex.setStyle(Paint.Style.FILL);
        vertex.setColor(Color.rgb(200, 0, 0));
    }

    private Path path(List<GeoPoint> points, MapViewport vp, boolean closed) {
        Path p = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF s = vp.geoToScreen(points.get(i));
            if (i == 0) p.moveTo(s.x, s.y);
            else p.lineTo(s.x, s.y);
        }
        if (closed) p.close();
        return p;
    }

    public void drawPoints(List<GeoPoint> points, Canvas canvas, MapViewport vp) {
        for (GeoPoint g : points) {
            PointF s = vp.geoToScreen(g);
            canvas.drawCircle(s.x, s.y, 8, vertex);
        }
    }

    public void drawPolyline(List<GeoPoint> points, Canvas canvas, MapViewport vp, boolean vertices) {
        canvas.drawPath(path(points, vp, false), line);
        if (vertices) drawPoints(points, canvas, vp);
    }

    public void drawPolygon(List<GeoPoint> points, Canvas canvas, MapViewport vp, boolean vertices) {
        Path p = path(points, vp, points.size() > 2);
        if (points.size() > 2) canvas.drawPath(p, fill);
        canvas.drawPath(p, line);
        if (vertices) drawPoints(points, canvas, vp);
    }

    public void drawArea(List<GeoPoint> points, Canvas canvas, MapViewport vp, boolean vertices) {
        drawPolygon(points, canvas, vp, vertices);
    }
}
