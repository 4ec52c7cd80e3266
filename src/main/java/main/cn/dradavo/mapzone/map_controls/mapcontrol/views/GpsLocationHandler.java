/*
 * Connects GPS fixes and touch input to the sketch handlers of one map control. The constructor
 * starts the shared GpsHelper and registers for callbacks. onLocationChanged keeps a copy of each
 * non-null fix, and getGpsPoint turns the latest fix into a point in the map's coordinate system.
 * locate uses that point on demand, and follow mode pushes it to the handler passed to
 * startFollowing. Touch-down, move and freehand events are forwarded to every handler in the
 * listeners map. showCoordinateInput lets the user type a coordinate that becomes a sketch point.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mz_map_controlas.R;
import com.calvira.dradavo.gps.GpsListener;
import com.calvira.dradavo.common.AppSettings;

import mapengine.sdk.android.core.base.map.tool.sketch.SketchHandler;
import mapengine.sdk.android.core.base.map.tool.sketch.SketchListener;
import app.sketch.tool.SketchTool;

import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import mapengine.sdk.android.core.base.map.widget.PopupDialog;
import gesture.listener.TouchListener;
import gesture.event.TouchEvent;

import java.util.HashMap;
import java.util.Map;

public class GpsLocationHandler implements TouchListener, SketchListener, GpsListener {
    private Context context;
    private MapControl mapControl;
    private Location lastLocation;
    /**
     * Each handler is stored as both key and value, so the map works as a set: touch callbacks
     * iterate it, and addListener and removeListener keep at most one entry per handler.
     */
    private Map<SketchHandler, SketchHandler> listeners = new HashMap<SketchHandler, SketchHandler>();
    /**
     * Checked only by onTouchMove and onTouchEvent; onTouchDown forwards events whatever its
     * value.
     */
    private boolean enabled = true;
    GpsHelper gpsProvider;

    /**
     * The single handler that receives onGpsPoint while following. It is set by startFollowing and
     * is separate from the listeners map.
     */
    SketchHandler listener;

    /**
     * Set by startFollowing and cleared by onSketchEnd. While false, new fixes only refresh
     * lastLocation.
     */
    boolean followingGps = false;

    public GpsLocationHandler(MapControl mapControl) {
        this.mapControl = mapControl;
        this.context = mapControl.getContext();
        // Starts the shared GpsHelper and subscribes to it while the map control is on a screen.
        this.gpsProvider = GpsHelper.getInstance(context);
        this.gpsProvider.start();
        this.gpsProvider.addListener(this);
        // Removing the listener on detach stops fix delivery while the control is off screen, and
        // attaching registers it again.
        mapControl.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                gpsProvider.addListener(GpsLocationHandler.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                gpsProvider.removeListener(GpsLocationHandler.this);
            }
        });
    }


    /**
     * Requires lastLocation to be non-null. locate checks this first, and onLocationChanged stores
     * the fix before calling here.
     */
    private GeoPoint getGpsPoint(){
        double[] point = null;
        // Offsets are stored as strings with a default of "0". A non-numeric value would make
        // Double.parseDouble throw NumberFormatException.
        String lngOffset = AppSettings.getInstance().getPreference("GPSOFFSET_LNG", "0");//X偏移
        String latOffset = AppSettings.getInstance().getPreference("GPSOFFSET_LAT", "0");//Y偏移

        /** 默认为0 则不进行偏移 */
        if (!lngOffset.equalsIgnoreCase("0") || !latOffset.equalsIgnoreCase("0")) {
            point = new double[]{lastLocation.getLongitude() + Double.parseDouble(lngOffset),
                    lastLocation.getLatitude() + Double.parseDouble(latOffset)};
        } else {
            point = new double[]{lastLocation.getLongitude(), lastLocation.getLatitude()};

        }
        // The transform writes into point in place, which is why point[0] and point[1] are read
        // afterwards as map-system coordinates.
        CoordinateSystem.getTransform(CoordinateSystem.getDefaultSystem(),
                mapControl.getGeoMap().getCoordSystem()).transform(point);
        return new GeoPoint(mapControl.getGeoMap().getCoordSystem(), point[0], point[1]);
    }

    @Override
    public void onSatelliteStatus(int event, int value) {

    }

    @Override
    public void onSketchEnd(SketchHandler sketch) {
        // Only following stops; listener keeps its reference until the next startFollowing
        // replaces it.
        followingGps = false;

    }

    @Override
    public boolean onDown(MotionEvent e, MapControl mapControl) {

        return false;
    }

    @Override
    public boolean onTouchDown(MotionEvent e, MapControl mapControl) {
        // Each handler gets its own screenToGeo conversion of the same touch position. The method
        // returns false in every case.
        for (Map.Entry<SketchHandler, SketchHandler> entry : listeners.entrySet()) {
            GeoPoint pos = mapControl.screenToGeo(e.getX(), e.getY());
            entry.getValue().onDown(pos);
        }
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent e, MapControl mapControl) {
        if (!enabled) return false;
        for (Map.Entry<SketchHandler, SketchHandler> entry : listeners.entrySet()) {
            GeoPoint pos = mapControl.screenToGeo(e.getX(), e.getY());
            entry.getValue().onMove(pos);
        }

        return false;
    }

    @Override
    public void addListener(SketchHandler listener) {
        // Because the handler is both key and value, this guard only avoids rewriting an identical
        // entry.
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, listener);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public void onNmeaMessage(long timestamp, String nmea) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onSingleTap(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTouchEvent(TouchEvent e, MapControl mapControl) {
        if (!enabled) return false;

        // Freehand points are passed as raw screen PointF values, not converted to map coordinates
        // as in onTouchDown and onTouchMove.
        for (Map.Entry<SketchHandler, SketchHandler> entry : listeners.entrySet()) {
            PointF pos = e.getPoint();
            entry.getValue().onFreehandPoint(pos);
        }
        return false;
    }

    @Override
    public boolean onLongPressEvent(TouchEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTapEvent(TouchEvent e, MapControl mapControl) {
        return false;
    }

    @Override
    public GeoPoint getCenter() {
        return this.mapControl.getCenterPoint();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored, so the previous lastLocation stays in use.
        if (location == null){
            return;
        }
        // Stores a copy so that later changes to the caller's Location object do not alter the
        // stored fix.
        lastLocation = new Location(location);
        if (listener == null) {
            return;
        } else if (this.followingGps) {
            listener.onGpsPoint(getGpsPoint());
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void locate(final SketchHandler handler) {
        if (lastLocation == null) {
            Toast.makeText(context, "没有接收到GPS信号，请您稍后再试!", Toast.LENGTH_LONG).show();
            return;
        }
        handler.onLocate(getGpsPoint());

    }

    @Override//此方法用于捕捉图形点坐标
    public void showCoordinateInput(final SketchHandler handler) {
        // Inflates the coordinate input layout, hides two of its sections and shows only the
        // confirm button. The popup is anchored to a new View at the screen centre.
        final PopupDialog pw = new PopupDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View pwView = inflater.inflate(R.layout.pw_xy_input, null);
        pw.setView(pwView);
        View view = new View(context);
        pw.showAtLocation(view, Gravity.CENTER, 0, 0);
        final EditText xEdit = pwView.findViewById(R.id.xy_degrees_x_coordinate);
        final EditText yEdit = pwView.findViewById(R.id.xy_degrees_y_coordinate);

        View locateAndGuide = pwView.findViewById(R.id.xy_confirme);
        locateAndGuide.setVisibility(View.GONE);
        locateAndGuide = pwView.findViewById(R.id.xy_locate_and_guide);
        locateAndGuide.setVisibility(View.GONE);
        Button confirmB = pwView.findViewById(R.id.xy_confirm_b);
        confirmB.setVisibility(View.VISIBLE);
        confirmB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty fields are rejected here. The text must parse as doubles given in the
                // default coordinate system, because it is transformed from that system into the
                // map's system.
                String xText = xEdit.getText().toString();
                if(xText.length() == 0){
                    Toast.makeText(context, R.string.error_x_plane_coor_length_degree, Toast.LENGTH_LONG).show();
                    return;
                }
                String yText = yEdit.getText().toString();
                if(yText.length() == 0){
                    Toast.makeText(context, R.string.error_y_plane_coor_length_degree, Toast.LENGTH_LONG).show();
                    return;
                }
                double[] point = new double[]{Double.parseDouble(xText), Double.parseDouble(yText)};
                CoordinateSystem.getTransform(CoordinateSystem.getDefaultSystem(),
                		mapControl.getGeoMap().getCoordSystem()).transform(point);
                GeoPoint center = new GeoPoint(mapControl.getGeoMap().getCoordSystem(), point[0], point[1]);
                handler.addPoint(center);
                // Dismissing after addPoint also fires the dismiss listener below.
                pw.dismiss();
            }
        });
        // Runs on every dismissal, whether by confirm or otherwise, and deactivates the handler
        // when it is a SketchTool.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (handler instanceof SketchTool) ((SketchTool) handler).setActive(false);
            }
        });

    }

    @Override
    public void removeListener(SketchHandler listener) {
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean hasLocation() {
        return this.lastLocation != null;
    }

    @Override
    public void startFollowing(SketchHandler sketchTool) {
        this.followingGps = true;
        this.listener = sketchTool;

    }
}
