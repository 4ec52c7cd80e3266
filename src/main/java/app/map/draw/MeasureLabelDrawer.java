/*
 * Turns a shared list of map points into on-screen measurement labels. draw uses the MeasureType
 * to run the length path, the area path, or both. The length path adds up the distances between
 * consecutive points and labels the last point in kilometres. The area path builds a one-ring
 * polygon in the first point's spatial reference and labels the centre of its envelope in
 * hectares. Both paths end in drawText, which reuses one Paint to draw a halo stroke and then a
 * fill, kept inside the viewport. The list is kept by reference, so points the owner adds later
 * appear on the next draw.
 */
package app.map.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.TypedValue;

import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.geometry.GeoPoint;
import app.map.symbol.MathUtil;
import app.util.style.MeasureStyle;
import lib.gis.map.engine.base.core.draw.overlay.Drawable2;
import app.map.geometry.util.GeoUtils;
import measure.unit.MeasureType;

import java.text.NumberFormat;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * Computes measurement values from points for the given MeasureType: lengths from consecutive
 * points, areas from a single ring; draws the length at the last point and the area at the ring's
 * centre.
 */
public class MeasureLabelDrawer implements Drawable2 {
    private List<GeoPoint> points;
    MeasureType type;
    private final MeasureStyle style;
    /**
     * One Paint is shared by every label. drawText sets its size, style, stroke width and colour
     * on each call, so no setting carries over from the previous label.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MeasureLabelDrawer(List<GeoPoint> points, MeasureType type) {
        this.points = points;
        this.type = type;
        style = new MeasureStyle();
    }

    private void drawArea(Canvas canvas, MapViewport viewport) {
        mzRing ring = new mzRing();
        mzPolygon polygon = new mzPolygon();
        // An empty list has no ring to build and no first point to take the spatial reference
        // from, so nothing is drawn.
        if (points.size() <= 0) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            ring.addPoint(points.get(i).getX(), points.get(i).getY());
        }
        // Ring and polygon both take the first point's spatial reference. The other points'
        // coordinate systems are never read, so their raw X/Y values are treated as being in that
        // system.
        ring.setSpatialReference(points.get(0).getCoordinateSystem().getSpatialRef());
        polygon.setSpatialReference(points.get(0).getCoordinateSystem().getSpatialRef());
        polygon.addRing(ring);
        double value = polygon.getArea();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        // The area is divided by 10000, so a getArea of 25000 prints as 2.5 before the 公顷 suffix.
        // Grouping is turned off so large values print without separators.
        String result = numberFormat.format(value / 10000);
        // 在范围的中心显示面积（公顷）
        mzEnvelope extent = polygon.getEnvelope();
        // The label goes at the midpoint of the envelope. For example, x from 100 to 300 and y
        // from 50 to 150 gives (200, 100), which need not lie inside a concave ring.
        drawText(result + "公顷", new GeoPoint(points.get(0).getCoordinateSystem(), (extent.getMinX() + extent.getMaxX()) / 2,
                (extent.getMinY() + extent.getMaxY()) / 2), canvas, viewport);
    }


    private void drawLength(Canvas canvas, MapViewport viewport) {
        // 根据点计算长度

        double len = 0;
        // The loop starts at 1 so each step adds the distance from the previous point. A single
        // point gives 0, and points a, b, c give |ab| + |bc|, with no closing edge back to a.
        for (int i = 1; i < points.size(); i++) {
            double delta = distance(points.get(i), points.get(i - 1));
            len += delta;
        }

        // 在最后一个点显示长度
        drawLabel(len, points.get(points.size() - 1), canvas, viewport);
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
        // A null list draws nothing. MeasureAreaAndLength draws the length from one point and the
        // area from three.
        if (points == null) {
            return;
        }
        if ((type == MeasureType.MeasureLength || type == MeasureType.MeasureAreaAndLength) && points.size() > 0) {
            drawLength(canvas, viewport);

        }
        // && binds tighter than ||, so MeasureArea reaches drawArea with a list of any size, while
        // MeasureAreaAndLength also needs more than two points.
        if (type == MeasureType.MeasureArea || type == MeasureType.MeasureAreaAndLength && points.size() > 2) {
            drawArea(canvas, viewport);
        }
    }

    private void drawLabel(double value, GeoPoint geopt, Canvas canvas, MapViewport viewport) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        // The length is divided by 1000, so a summed length of 1500 prints as 1.5 before the 公里
        // suffix.
        String result = numberFormat.format(value / 1000);
        drawText(result + "公里", geopt, canvas, viewport);
    }

    /** The text centred on the map point in the measure style: its colour over a halo, its size in millimetres, moved into the map view. */
    private void drawText(String text, GeoPoint geopt, Canvas canvas, MapViewport viewport) {
        PointF at = viewport.geoToScreen(geopt);
        paint.setTextSize(MathUtil.toPixels(TypedValue.COMPLEX_UNIT_MM, style.getSize()));
        paint.setStyle(Paint.Style.STROKE);
        // A stroke one sixth of the text size is the width of the halo drawn around the glyphs.
        paint.setStrokeWidth(paint.getTextSize() / 6);
        android.graphics.Rect view = viewport.getScreenRect();
        // The text is first centred horizontally on the point and then clamped. For example, a 200
        // px label at x = 50 would start at −50, so it is moved to view.left. Near the right edge
        // it stops at view.right minus its width.
        at.x = Math.max(view.left, Math.min(at.x - paint.measureText(text) / 2, view.right - paint.measureText(text)));
        // ascent() is negative, so top − ascent keeps the top of the glyphs inside the view, and
        // bottom − descent keeps the descenders inside it.
        at.y = Math.max(view.top - paint.ascent(), Math.min(at.y, view.bottom - paint.descent()));
        paint.setColor(style.getHaloColor());
        // The halo stroke is drawn first so the fill drawn over it in the main colour leaves only
        // an outline ring of halo colour visible.
        canvas.drawText(text, at.x, at.y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.getColor());
        canvas.drawText(text, at.x, at.y, paint);
    }

    // 计算距离
    private double distance(GeoPoint pt1, GeoPoint pt2) {
        // Both points are turned into GeoUtils vectors before the distance between them is taken.
        return GeoUtils.distance(GeoUtils.toVector(pt1), GeoUtils.toVector(pt2));
    }
}
