/*
 * Draws groups of labeled points, each group carrying its own coordinate system, and highlights at
 * most one selected point. setPointGroups supplies the data. select records a group and point
 * index and recenters the map through the GeoMap callback. draw paints plain markers and labels
 * for every point, then paints the selected point last with its own marker.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

import app.map.render.CancelToken;
import app.core.GeoMap;
import app.data.LabeledPoint;
import app.data.PointGroup;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import app.map.symbol.marker.MarkerSymbol;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class LabeledPointOverlay extends BaseLayer {

    private List<PointGroup> pointGroups;

    private MarkerSymbol normalMarker;

    private MarkerSymbol selectedMarker;

    /**
     * Together with selectedIndex this stays -1 until select is called; a pair that matches no
     * point leaves every point drawn with the normal marker.
     */
    private int selectedGroup;

    private int selectedIndex;

    private GeoMap callback;

    private TextPaint labelPaint;

    public LabeledPointOverlay(final GeoMap callback) {
        pointGroups = new ArrayList<>();
        selectedGroup = -1;
        selectedIndex = -1;
        this.callback = callback;
        normalMarker = new MarkerSymbol("circle", 0.3f, 0.3f, -65536, true, -65536);
        selectedMarker = new MarkerSymbol("circle", 0.3f, 0.3f, -16776961, true, -256);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStrokeWidth(0.0f);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setFakeBoldText(false);
        labelPaint.setTextSize(30.0f);
        labelPaint.setColor(-16777216);
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getExtent() {
        return null;
    }

    @Override
    public void draw(final Canvas canvas, final MapViewport viewport, final CancelToken cancelToken) {
        GeoPoint selectedPoint = null;
        final Rect bounds = new Rect();

        for (int groupIndex = 0; groupIndex < pointGroups.size(); ++groupIndex) {
            final PointGroup group = pointGroups.get(groupIndex);
            final List<LabeledPoint> points = group.getPoints();

            for (int pointIndex = 0; pointIndex < points.size(); ++pointIndex) {
                final LabeledPoint point = points.get(pointIndex);
                // Coordinates are read in their group's coordinate system, so groups in different
                // systems can share this layer.
                final GeoPoint geoPoint = new GeoPoint(group.getCoordinateSystem(), point.getX(), point.getY());
                // The selected point is drawn last so it stays on top
                if (groupIndex != selectedGroup || pointIndex != selectedIndex) {
                    normalMarker.draw(geoPoint, canvas, viewport);
                } else {
                    selectedPoint = geoPoint;
                }

                final PointF screen = viewport.geoToScreen(geoPoint);
                // Concatenation turns the label into a String; a null reference prints as the text
                // null.
                final String label = point.getLabel() + "";
                labelPaint.getTextBounds(label, 0, label.length(), bounds);
                // Shifts the text right by half its width and down by half its height from the
                // point; integer division drops an odd pixel.
                canvas.drawText(label, screen.x + bounds.width() / 2, screen.y + bounds.height() / 2, labelPaint);
            }
        }

        if (selectedPoint != null) {
            selectedMarker.draw(selectedPoint, canvas, viewport);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show on the next
     * draw.
     */
    public void setPointGroups(final List<PointGroup> pointGroups) {
        this.pointGroups = pointGroups;
    }

    public void select(final int group, final int index) {
        selectedGroup = group;
        selectedIndex = index;
        // Indices are not checked: an out-of-range group or index throws from List.get after the
        // selection fields have already been set.
        final LabeledPoint selectedPoint = pointGroups.get(group).getPoints().get(index);
        final GeoPoint geopoint = new GeoPoint(pointGroups.get(group).getCoordinateSystem(), selectedPoint.getX(), selectedPoint.getY());
        callback.centerAt(geopoint);
    }

    @Override
    public boolean isTouchable() {
        return false;
    }
}
