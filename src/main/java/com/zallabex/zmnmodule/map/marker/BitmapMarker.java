/*
 * Draws one bitmap as a map layer at a longitude/latitude point, with the image's bottom-center
 * placed on that point. loadBitmap sets the image and the two setters set the position. Each draw
 * projects the point again through the viewport. The layer is not selectable or editable, and
 * reports neither an extent nor a coordinate system.
 */
package com.zallabex.zmnmodule.map.marker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.MapLayer;
import app.map.render.CancelToken;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class BitmapMarker extends MapLayer {

    private Bitmap bitmap;
    private double longitude;
    private double latitude;
    private Paint paint = new Paint();


    public void loadBitmap(Resources resources, int resId) {
        // decodeResource can return null when the resource cannot be decoded, and draw then paints
        // nothing.
        bitmap = BitmapFactory.decodeResource(resources, resId);
    }


    @Override
    public void setSelected(boolean b) {

    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        CoordinateSystem coordinateSystem = mapViewport.getCoordSystem();
        // The point is built in the viewport's own coordinate system, so longitude and latitude
        // are read as coordinates of whatever system the map uses at draw time.
        PointF pt = mapViewport.geoToScreen(new GeoPoint(coordinateSystem,longitude,latitude));
        Bitmap bitmap = this.bitmap;
        if (bitmap!=null) {
            // The bitmap is shifted left by half its width and up by its full height. For example,
            // a 40×60 image whose point projects to (100, 200) has its top-left corner at (80,
            // 140).
            canvas.drawBitmap(bitmap,pt.x-bitmap.getWidth()/2,pt.y- this.bitmap.getHeight(),paint);
        }
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
    @Override
    public boolean isEditable() {
        return false;
    }
    @Override
    public Envelope getExtent() {
        // Returns null for both the extent and the coordinate system.
        return null;
    }
    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
