/*
 * A map layer that draws one point with the default point marker symbol and writes its X and Y
 * coordinates beside it in red 15-pixel text. The point comes from outside through setFeature and
 * can be replaced at any time, with the next draw using the new value. The layer reports no
 * coordinate system and no extent, and is neither editable nor queryable.
 */
package com.zallabex.zmnmodule.bluetooth;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.MapLayer;
import app.map.symbol.MathUtil;
import app.map.symbol.marker.MarkerSymbol;
import app.map.render.CancelToken;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 标签绘制 覆盖层
 */

public class LabelOverlay extends MapLayer {
    /**
     * The cast requires the default point symbol to be a MarkerSymbol; otherwise constructing the
     * layer throws ClassCastException.
     */
    private MarkerSymbol renderer = (MarkerSymbol) MathUtil.getDefaultPointSymbol();
    private GeoPoint feature;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelOverlay() {
        textPaint.setStyle(Paint.Style.FILL);
        // 文本大小
        textPaint.setTextSize(15);

        textPaint.setColor(Color.RED);

    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        // feature stays null until the receiver's first position: nothing to draw before it.
        if (feature == null) return;
        renderer.draw(feature, canvas, mapViewport);

        // The text starts 5 pixels left of and above the point's screen position; a point at
        // screen (200, 300) puts the text baseline start at (195, 295).
        PointF point = mapViewport.geoToScreen(feature);

        canvas.drawText(feature.getX()+"，"+feature.getY(), point.x-5,point.y-5, textPaint);
    }

    public void setEditable(boolean b) {

    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Envelope getExtent() {
        return null;
    }

    public boolean isQueryable() {
        return false;
    }


    public void setFeature(GeoPoint feature) {
        this.feature = feature;
    }
}
