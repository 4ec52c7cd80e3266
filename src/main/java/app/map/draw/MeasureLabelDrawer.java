package app.map.draw;

import android.graphics.Canvas;

import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.geometry.GeoPoint;
import app.util.style.MeasureStyle;
import lib.gis.map.engine.base.core.draw.overlay.Drawable2;
import app.map.geometry.util.GeoUtils;
import measure.unit.MeasureType;

import java.text.NumberFormat;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * Computes measurement values from points for the given MeasureType: lengths from consecutive
 * points, areas from a single ring.
 */
public class MeasureLabelDrawer implements Drawable2 {
    private List<GeoPoint> points;
    MeasureType type;

    public MeasureLabelDrawer(List<GeoPoint> points, MeasureType type) {
        this.points = points;
        this.type = type;
        MeasureStyle style = new MeasureStyle();
    }

    private void drawArea(Canvas canvas, MapViewport viewport) {
        mzRing ring = new mzRing();
        mzPolygon polygon = new mzPolygon();
        // An empty list returns early. The spatial reference of both ring and polygon is taken
        // from the first point.
        if (points.size() <= 0) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            ring.addPoint(points.get(i).getX(), points.get(i).getY());
        }
        ring.setSpatialReference(points.get(0).getCoordinateSystem().getSpatialRef());
        polygon.setSpatialReference(points.get(0).getCoordinateSystem().getSpatialRef());
        polygon.addRing(ring);
        double value = polygon.getArea();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        String result = numberFormat.format(value / 10000);
    }


    private void drawLength(Canvas canvas, MapViewport viewport) {
        // 根据点计算长度

        double len = 0;
        // Sums the distances between consecutive points; a single point gives 0.
        for (int i = 1; i < points.size(); i++) {
            double delta = distance(points.get(i), points.get(i - 1));
            len += delta;
        }

        // 在最后一个点显示长度
        drawLabel(len, points.get(points.size() - 1), canvas, viewport);
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
        // A null list draws nothing. Only MeasureLength and MeasureArea are handled.
        if (points == null) {
            return;
        }
        if (type == MeasureType.MeasureLength) {
            drawLength(canvas, viewport);

        }
        if (type == MeasureType.MeasureArea) {
            drawArea(canvas, viewport);
        }
    }

    private void drawLabel(double value, GeoPoint geopt, Canvas canvas, MapViewport viewport) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        // Divides by 1000 and formats without grouping separators. The default instance keeps at
        // most three fraction digits, so 12345.6 becomes "12.346", with a locale-dependent decimal
        // separator.
        String result = numberFormat.format(value / 1000);


    }

    // 计算距离
    private double distance(GeoPoint pt1, GeoPoint pt2) {
        return GeoUtils.distance(GeoUtils.toVector(pt1), GeoUtils.toVector(pt2));
    }
}
