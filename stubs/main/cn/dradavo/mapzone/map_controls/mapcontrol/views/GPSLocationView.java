// Stand-in for the map engine's map view with the my-location point: a MapControl that also draws
// the last GPS fix.
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import app.geometry.GeoPoint;

public class GPSLocationView extends MapControl {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GPSLocationView(Context context) {
        this(context, null);
    }

    public GPSLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 120, 255));
    }

    private boolean tracking;

    /** Follows the GPS: each fix is drawn and centred. */
    public void startTracking() {
        tracking = true;
        locateCurrentPosition();
    }

    public void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Shows the same map as the given control. */
    public void setMapControl(MapControl other) {
        setGeoMap(other.getGeoMap());
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport) {
        super.draw(canvas, viewport);
        GeoPoint me = getMyLocationGeoPoint();
        if (me != null) {
            PointF s = viewport.geoToScreen(me);
            canvas.drawCircle(s.x, s.y, 12, paint);
        }
    }
}
