// Stand-in for the map engine's symbol: draws a geometry plainly onto a Canvas through the
// viewport (markers at points, strokes along lines, fills inside polygons).
package app.map.symbol;

import android.graphics.Canvas;
import android.graphics.Path;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.geometry.CoordinateList;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public abstract class Symbol {
    protected int color;
    protected int alpha = 255;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** 0..100 percent see-through. */
    public void setTransparency(int percent) {
        this.alpha = Math.max(0, Math.min(255, 255 - percent * 255 / 100));
    }

    protected abstract void drawMarker(Canvas canvas, float x, float y);

    protected abstract void drawLine(Canvas canvas, Path path);

    protected abstract void drawPolygon(Canvas canvas, Path path);

    private static float[] screen(double[] coords, CoordinateSystem from, MapViewport vp) {
        CoordinateSystem to = vp.getCoordSystem();
        if (from != null && to != null && !from.equals(to)) {
            coords = coords.clone();
            CoordinateSystem.createTransform(from, to).transformPoint(coords);
        }
        return vp.toScreenCoords(coords);
    }

    private static Path path(float[] pts, boolean closed) {
        Path p = new Path();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            if (i == 0) p.moveTo(pts[0], pts[1]);
            else p.lineTo(pts[i], pts[i + 1]);
        }
        if (closed) p.close();
        return p;
    }

    public void draw(GeoPoint point, Canvas canvas, MapViewport vp) {
        float[] s = screen(new double[]{point.getX(), point.getY()}, point.getCoordinateSystem(), vp);
        drawMarker(canvas, s[0], s[1]);
    }

    public void draw(CoordinateList list, Canvas canvas, MapViewport vp) {
        if (list.getPointCount() == 0) return;
        drawLine(canvas, path(screen(list.getCoordinates(), list.getCoordinateSystem(), vp), false));
    }

    /** Draws the points as a line, or as a closed polygon. */
    public void draw(java.util.List<GeoPoint> points, boolean closed, Canvas canvas, MapViewport vp) {
        if (points.isEmpty()) return;
        double[] c = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            c[i * 2] = points.get(i).getX();
            c[i * 2 + 1] = points.get(i).getY();
        }
        Path p = path(screen(c, points.get(0).getCoordinateSystem(), vp), closed);
        if (closed) drawPolygon(canvas, p);
        else drawLine(canvas, p);
    }

    public void draw(Geometry2 g, Canvas canvas, MapViewport vp) {
        if (g == null || g.getInternalGeometry() == null) return;
        draw(g.getInternalGeometry(), g.getCoordinateSystem(), canvas, vp);
    }

    private void draw(mzGeometry g, CoordinateSystem cs, Canvas canvas, MapViewport vp) {
        if (g instanceof mzPoint) {
            float[] s = screen(new double[]{((mzPoint) g).getX(), ((mzPoint) g).getY()}, cs, vp);
            drawMarker(canvas, s[0], s[1]);
        } else if (g instanceof mzRing) {
            drawPolygon(canvas, path(screen(((mzRing) g).getCoordinates(), cs, vp), true));
        } else if (g instanceof mzPath) {
            drawLine(canvas, path(screen(((mzPath) g).getCoordinates(), cs, vp), false));
        } else if (g instanceof mzPolygon) {
            mzPolygon p = (mzPolygon) g;
            Path all = new Path();
            all.setFillType(Path.FillType.EVEN_ODD);
            for (int i = 0; i < p.getRingCount(); i++) all.addPath(path(screen(p.getRing(i).getCoordinates(), cs, vp), true));
            drawPolygon(canvas, all);
        } else if (g instanceof mzMultiLineString) {
            mzMultiLineString m = (mzMultiLineString) g;
            for (int i = 0; i < m.getCount(); i++) draw(m.getPath(i), cs, canvas, vp);
        } else if (g instanceof mzMultiPolygon) {
            mzMultiPolygon m = (mzMultiPolygon) g;
            for (int i = 0; i < m.getCount(); i++) draw(m.getPolygon(i), cs, canvas, vp);
        }
    }
}
