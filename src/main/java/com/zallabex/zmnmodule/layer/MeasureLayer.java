/*
 * A map layer that holds measured shapes in a list and draws each one with a label showing its
 * measurement. addGeometry wraps a point, polyline or polygon in a BCHFeatureBean and stores the
 * polygon area or line length, rounded to two decimals. addFeature adds a prepared bean unchanged.
 * draw paints each feature with its normal symbol and label, then paints a selection symbol over
 * it when its check flag is set. onSingleTapUp turns a tap into a small map envelope and sets the
 * check flag on features that intersect it. getSelectedFeature, removeSelectedFeature and
 * clearFeatures use the same list and flag. All other touch callbacks return false.
 */
package com.zallabex.zmnmodule.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.common.NumberUtils;

import com.zallabex.zmnmodule.bean.BCHFeatureBean;

import app.geometry.CoordinateList;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;
import gis.map.sdk.core.engine.data.geometry.PolygonFeature;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import gis.map.sdk.core.engine.data.geometry.ops.GeometryUtil;
import app.map.layer.MapLayer;
import app.map.symbol.MathUtil;
import app.map.symbol.Symbol;
import app.map.symbol.fill.FillSymbol;
import app.map.symbol.line.LineSymbol;
import app.map.symbol.marker.MarkerSymbol;
import app.map.render.CancelToken;
import app.map.draw.MeasureTool;
import gesture.event.TouchEvent;
import gesture.listener.TouchListener;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MeasureLayer extends MapLayer implements mapzone.gis.engine.core.api.control.listener.MapTouchListener {

    private LineSymbol lineRenderer;
    private MarkerSymbol pointRenderer;
    private FillSymbol polygonRenderer;

    private Context context;

    private LineSymbol lineSelectRenderer;
    private MarkerSymbol pointSelectRenderer;
    private FillSymbol polygonSelectRenderer;

    /**
     * Shared by draw, tap selection and the add and remove methods. List order is drawing order,
     * so later features paint over earlier ones.
     */
    private List<BCHFeatureBean> features = new ArrayList<>();

    /**
     * Both label methods draw their text with this paint; their local Paint objects only measure
     * the text and fill the background box.
     */
    private TextPaint textPaint;

    /**
     * 构造函数
     */
    public MeasureLayer(Context context) {
        super();

        lineRenderer = (LineSymbol) createLineRenderer();
        pointRenderer = (MarkerSymbol) createPointRenderer();
        polygonRenderer = (FillSymbol) createPolygonRenderer();

        lineSelectRenderer = (LineSymbol) createLineSelectRenderer();
        pointSelectRenderer = (MarkerSymbol) createPointSelectRenderer();
        polygonSelectRenderer = (FillSymbol) createPolygonSelectRenderer();

        new android.graphics.Rect();
        this.context = context;
        textPaint = new TextPaint(
                TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setFakeBoldText(false);
        // 16 times the display density, for example 48 pixels at density 3.0.
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(Color.BLACK);
    }

    private Symbol createPolygonSelectRenderer() {
        FillSymbol polygonSymbol = new FillSymbol(0.5f, Color.rgb(255, 184, 61), true,
                Color.rgb(255, 129, 17));
        polygonSymbol.setAlpha(77);
        return polygonSymbol;
    }

    private float getTextSize() {
        return 16 * getDisplayDensity(context);
    }

    /**
     * Puts the label below the point. The white box runs from 30 to textHeight+70 pixels under the
     * point, and the text baseline sits at 50+textHeight, inside the box.
     */
    private void drawPointLabel(MapViewport viewport, Canvas canvas, Geometry2 point, String labelString) {
        PointF center = viewport.geoToScreen((GeoPoint) point);
        Paint textPaint = new Paint();
        textPaint.setTextSize(getTextSize());
        Rect textBounds = new Rect();
        // Measured with a separate Paint at the same text size as this.textPaint, so the box
        // matches the drawn text.
        textPaint.getTextBounds(labelString, 0, labelString.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();

        Paint backgroundPaint = new Paint();
        backgroundPaint.setTextSize(getTextSize());
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        int horizontalPadding = 20;
        int verticalPadding = 30;

        // The box is textWidth+40 pixels wide and centered on the point; textWidth/2 is integer
        // division, so a width of 101 gives an offset of 50.
        float labelLeft = center.x - horizontalPadding - textWidth / 2;
        float labelTop = center.y + verticalPadding;
        float labelRight = center.x + horizontalPadding + textWidth / 2;
        float labelBottom = center.y + verticalPadding + textHeight + 40;
        RectF labelRect = new RectF(labelLeft, labelTop, labelRight, labelBottom);

        float cornerRadius = 8;
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, backgroundPaint);

        float textX = center.x - textWidth / 2;
        float textY = center.y + 50 + textHeight;

        // 画文字
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setStrokeWidth(0);
        canvas.drawText(labelString, textX, textY, this.textPaint);
    }

    private Symbol createLineRenderer() {
        LineSymbol renderer = new LineSymbol(0.3f, Color.argb(255, 15, 136, 235), true,
                1f, Color.argb(255, 255, 255, 255));
        return renderer;
    }

    private Symbol createPointRenderer() {
        MarkerSymbol renderer = new MarkerSymbol("circle", 2,
                0.3f, Color.WHITE, true, Color.rgb(15, 136, 235));
        return renderer;
    }

    private Symbol createPolygonRenderer() {
        FillSymbol polygonSymbol = new FillSymbol(0.3f, Color.rgb(64, 169, 255), true,
                Color.argb(255, 0, 140, 255));
        polygonSymbol.setAlpha(77);
        return polygonSymbol;
    }

    private Symbol createLineSelectRenderer() {
        LineSymbol renderer = new LineSymbol(0.8f, Color.rgb(255, 162, 0), true,
                0.3f, Color.WHITE);
        return renderer;
    }

    private Symbol createPointSelectRenderer() {
        MarkerSymbol renderer = new MarkerSymbol("circle", 2,
                0.3f, Color.rgb(255, 168, 17), true, Color.rgb(255, 168, 17));
        renderer.setSelected(true);
        return renderer;
    }

    /**
     * 实现图层渲染
     */
    @Override
    public void draw(Canvas canvas, MapViewport viewport, CancelToken cancel) {
        // The unit suffix follows the geometry type: points and polygons get square meters and
        // lines get meters, each appended to the stored area-or-length value.
        for (BCHFeatureBean feature : features) {

            Geometry2 geometry = feature.getiGeometry();
            switch (geometry.getGeometryType()) {
                case GeometryTypeMultiPoint:
                case GeometryTypePoint:
                    pointRenderer.draw(geometry, canvas, viewport);
                    drawPointLabel(viewport, canvas, geometry, feature.getiGeometryAreaOrLength() + "平方米"); // 绘制测量标签信息
                    break;
                case GeometryTypePolygon:
                case GeometryTypeMultiPolygon:
                    polygonRenderer.draw(geometry, canvas, viewport);
                    drawShapeLabel(viewport, canvas, geometry, feature.getiGeometryAreaOrLength() + "平方米"); // 绘制测量标签信息
                    break;
                case GeometryTypePolyline:
                case GeometryTypeMultiPolyline:
                    lineRenderer.draw(geometry, canvas, viewport);
                    drawShapeLabel(viewport, canvas, geometry, feature.getiGeometryAreaOrLength() + "米"); // 绘制测量标签信息
                    break;
            }

            // Drawn after the normal symbol and label, so the highlight lies on top of them.
            if (feature.isCheck()) {
                switch (geometry.getGeometryType()) {
                    case GeometryTypeMultiPoint:
                    case GeometryTypePoint:
                        pointSelectRenderer.draw(geometry, canvas, viewport);
                        break;
                    case GeometryTypePolygon:
                    case GeometryTypeMultiPolygon:
                        polygonSelectRenderer.draw(geometry, canvas, viewport);
                        break;
                    case GeometryTypePolyline:
                    case GeometryTypeMultiPolyline:
                        lineSelectRenderer.draw(geometry, canvas, viewport);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapControl mapControl) {
        // Returns false in every case, so the tap is not consumed and still reaches other
        // listeners.
        if (mapControl.getCurrentTool() == null || mapControl.getCurrentTool() instanceof MeasureTool) {  // 只在空白处 或者 单独测量工具中才执行
            // The 5-unit tolerance on each side makes a square about 10 units wide around the tap,
            // which createSelectionEnvelope converts to map coordinates.
            float screenTolerance = MathUtil.scaledSize(5, 1.0F);
            PointF srceenPoint1 = new PointF(e.getX() - screenTolerance, e.getY() - screenTolerance);
            PointF srceenPoint2 = new PointF(e.getX() + screenTolerance, e.getY() + screenTolerance);

            Envelope envelope = createSelectionEnvelope(srceenPoint1, srceenPoint2);
            // Every flag is cleared before it is tested, so a tap on empty space deselects all
            // features, and overlapping features can all end up checked.
            for (int i = 0; i < features.size(); i++) {
                features.get(i).setCheck(false);
                if (GeometryUtil.intersects(features.get(i).getiGeometry(), envelope)) {
                    features.get(i).setCheck(true);
                }
            }
            // updateSelection is skipped when the list is empty, but refresh runs either way.
            if (!features.isEmpty()) {
                mapControl.getGeoMap().updateSelection();
            }
            mapControl.refresh();
        }
        return false;
    }


    public void clearFeatures()
    {
        features.clear();
        MapzoneApplication.getInstance().getMapControl().refresh();
    }

    /**
     * Walks from the end and removes only the last checked feature, then stops. With nothing
     * checked, only the refresh happens.
     */
    public void removeSelectedFeature() {
        for (int i = features.size() - 1; i >= 0; i--) {
            if (features.get(i).isCheck()) {
                features.remove(i);
                break;
            }
        }
        MapzoneApplication.getInstance().getMapControl().refresh();
    }

    /**
     * Returns the live list, so changes made by callers change what is drawn.
     */
    public List<BCHFeatureBean> getFeatures() {
        return features;
    }

    /**
     * Returns the first checked feature in list order, or null when none is checked;
     * removeSelectedFeature instead removes the last checked one.
     */
    public BCHFeatureBean getSelectedFeature()
    {
        for(BCHFeatureBean feature : features)
        {
            if(feature.isCheck()){
                return feature;
            }
        }
        return null;
    }

    public double roundToTwoDecimals(double value) {
        // Delegates to NumberUtils with 2 places; for example 12.3449 becomes 12.34.
        return NumberUtils.roundToDouble(value, 2);
    }

    /**
     * 绘制标签
     */
    private void drawShapeLabel(MapViewport viewport, Canvas canvas, Geometry2 geometry2, String label) {
        // The label is centered on the center of the bounding box, which can lie outside a concave
        // polygon or a bent line.
        GeoPoint point = geometry2.getBounds().getCenter();
        PointF center = viewport.geoToScreen(point);
        Paint textPaint = new Paint();
        textPaint.setTextSize(getTextSize());

        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();

        Paint backgroundPaint = new Paint();
        backgroundPaint.setTextSize(getTextSize());
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        int horizontalPadding = 20;
        int verticalPadding = 20;

        // The box reaches 20 pixels above the center and textHeight+20 below it, and the baseline
        // at center+textHeight falls inside it.
        float labelLeft = center.x - horizontalPadding - textWidth / 2;
        float labelTop = center.y - verticalPadding;
        float labelRight = center.x + horizontalPadding + textWidth / 2;
        float labelBottom = center.y + verticalPadding + textHeight;
        RectF labelRect = new RectF(labelLeft, labelTop, labelRight, labelBottom);

        float cornerRadius = 8;
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, backgroundPaint);

        float textX = center.x - textWidth / 2;
        float textY = center.y + textHeight;

        // 画文字
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setStrokeWidth(0);
        canvas.drawText(label, textX, textY, this.textPaint);
    }

    private Envelope createSelectionEnvelope(PointF firstPoint, PointF secondPoint) {
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        // Both screen corners are mapped through the map's display transform to give map-space
        // corners.
        GeoPoint firstCorner = mapControl.getGeoMap().getDisplayTransform().screenToMap(firstPoint);
        GeoPoint secondCorner = mapControl.getGeoMap().getDisplayTransform().screenToMap(secondPoint);

        // Starts from extreme values, so the two expandTo calls below alone set the box.
        Envelope envelope = new Envelope(mapControl.getGeoMap().getSpatialReference(), Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
        envelope.expandTo(firstCorner.getX(), firstCorner.getY());
        envelope.expandTo(secondCorner.getX(), secondCorner.getY());
        return envelope;
    }

    public void addGeometry(Geometry2 geometry)
    {
        BCHFeatureBean feature = new BCHFeatureBean(geometry);
        // Points get no area or length; polygons and lines are measured with ZoneType3 and rounded
        // to two decimals.
        switch (geometry.getGeometryType()) {
            case GeometryTypeMultiPoint:
            case GeometryTypePoint:
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                PolygonFeature polygon = (PolygonFeature)geometry;
                double area = polygon.getArea(ZoneType.ZoneType3);
                feature.setiGeometryAreaOrLength(roundToTwoDecimals(area));
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                CoordinateList line = (CoordinateList)geometry;
                double length = line.getLength(ZoneType.ZoneType3);
                feature.setiGeometryAreaOrLength(roundToTwoDecimals(length));
                break;
        }

        features.add(feature);
    }

    /**
     * Adds the bean unchanged; nothing is computed here, so its label shows whatever value the
     * bean already holds.
     */
    public void addFeature(BCHFeatureBean feature)
    {
        features.add(feature);
    }

    /**
     * Uses getRealMetrics on API 17 and above and getMetrics below that; only density is read from
     * the result.
     */
    private float getDisplayDensity(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return displayMetrics.density;
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getExtent() {
        return null;
    }

    public void setActive(boolean z) {

    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public boolean isQueryable() {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTouchDown(TouchEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTouchMove(TouchEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTouchUp(TouchEvent e, MapControl mapControl) {
        return false;
    }
}
