/*
 * Draws a straight segment with an arrow between two geographic points and, on every draw, turns a
 * stored target heading into a bearing text that it saves in app settings. The constructor puts
 * both points in a list and hands them to the shared route tracker. draw projects the points to
 * screen, reads the stored heading, and uses offsetPoint to turn it into a screen offset from the
 * start point. It maps that offset point back to geographic coordinates and passes the pair to
 * updateDirection. updateDirection works in a zoned planar system, so the bearing comes from x and
 * y differences, and it writes a whole-number angle and a quadrant text back to settings.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

import app.map.render.CancelToken;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.geometry.projection.ZoneType;
import app.map.layer.BaseLayer;
import app.track.RouteTracker;
import app.util.ArrowRenderer;
import app.map.symbol.MathUtil;
import app.util.style.MeasureStyle;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class DirectionOverlay extends BaseLayer {
    private ArrowRenderer arrowRenderer;

    private final Paint greenPaint;

    private final Paint redPaint;

    private ArrayList<GeoPoint> points;

    private MeasureStyle style;

    private RouteTracker track;

    private int lineLength = 20;

    /**
     * Shared by every instance and rewritten by each draw; 1000 is the sentinel for no stored
     * heading, and once a heading is found the field holds that heading minus 90.
     */
    public static float targetDirection = 1000.0f;

    private GeoPoint startPoint;

    private GeoPoint endPoint;

    boolean visible = true;

    public DirectionOverlay(final GeoPoint sp, final GeoPoint ep, final long startTime) {
        startPoint = sp;
        endPoint = ep;
        this.points = new ArrayList<>();
        points.add(startPoint);
        points.add(endPoint);
        style = new MeasureStyle();
        arrowRenderer = MathUtil.getArrowRenderer();
        track = RouteTracker.getInstance();
        // The route is registered only when both ends are known, but the list always gets two
        // entries, so slot 0 exists for setStartPoint.
        if (sp != null && ep != null) {
            track.setRoute(sp, ep);
        }

        greenPaint = new Paint();
        greenPaint.setColor(-16711936);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(4.0f);
        greenPaint.setAntiAlias(true);
        Math.toRadians(45.0 * 3);
        redPaint = new Paint();
        redPaint.setColor(-65536);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(4.0f);
        redPaint.setAntiAlias(true);
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getExtent() {
        return null;
    }

    public void zoomLine(final float rate) {
        // Truncates toward zero, so repeated shrinking can reach 0: at rate 0.5, 20 becomes 10,
        // then 5, 2, 1 and 0.
        lineLength = ((int) (lineLength * rate));

        style.setSize(8.0F);
    }

    public void hide() {
        visible = false;
        track = null;
    }

    @Override
    public void draw(final Canvas canvas, final MapViewport viewport, final CancelToken cancelToken) {
        if (this.visible) {
            if (startPoint != null && endPoint != null) {
                final PointF startScreen = viewport.geoToScreen(startPoint);
                final PointF endScreen = viewport.geoToScreen(endPoint);
                canvas.drawLine(startScreen.x, startScreen.y, endScreen.x, endScreen.y, redPaint);
                arrowRenderer.draw(startScreen, endScreen, canvas);
                PointF pointF = viewport.geoToScreen(startPoint);
                // A missing key reads as 1000, so the check below skips when no direction is
                // stored.
                targetDirection = AppSettings.getInstance().getFloat("mTargetDirection", 1000.0F);
                if (targetDirection != 1000.0F) {
                    // Turns a clockwise-from-north heading into a canvas angle measured from +x:
                    // heading 0 becomes -90, which offsetPoint maps straight up the screen.
                    targetDirection = targetDirection - 90;
                    pointF = this.offsetPoint(pointF, targetDirection, 90.0F);
                    GeoPoint targetPoint = viewport.screenToGeo(pointF);
                    updateDirection(this.startPoint, targetPoint);
                }
            }
        }
    }

    /**
     * Moves a screen point by length pixels in a direction given in degrees from +x, turning
     * clockwise on a canvas whose y grows downward: with length 90, direction 0 adds 90 to x,
     * direction 90 adds 90 to y (down the screen) and -90 subtracts 90 from y.
     */
    public PointF offsetPoint(PointF startPointScreen, float direction, float length) {
        double radians = (float) (direction / 360 * 2 * Math.PI);
        float x2 = (float) (length * Math.cos(radians));
        float y2 = (float) (length * Math.sin(radians));
        float x3 = startPointScreen.x + x2;
        float y3 = startPointScreen.y + y2;
        return new PointF(x3, y3);
    }


    /**
     * Only the drawn start moves; the route tracker is not updated here.
     */
    public void setStartPoint(GeoPoint startPoint) {
        this.startPoint = startPoint;
        points.set(0, startPoint);
    }

    /**
     * Writes MATCHINGANGLE as a whole-number bearing and MATCHINGDIRECTION as a quadrant prefix,
     * the angle from the nearer north or south axis and a unit suffix. Writes nothing when either
     * point is null.
     */
    private void updateDirection(GeoPoint startPoint, GeoPoint endPoint) {
        RunLogger.log("");
        if (startPoint == null || endPoint == null) {
            return;
        }

        CoordinateSystem temp = CoordinateSystem.createZoned(endPoint.getLongitude(), endPoint.getY(),
                ZoneType.ZoneType3, false);
        GeoPoint mWrodEndP = new GeoPoint(temp, 0, 0);
        CoordinateSystem.transform(endPoint, mWrodEndP);

        GeoPoint mWordStartP = new GeoPoint(temp, 0, 0);
        CoordinateSystem.transform(startPoint, mWordStartP);
        double baseX = mWordStartP.getX();
        double baseY = mWordStartP.getY();
        double mWX2 = mWrodEndP.getX();
        double mWY2 = mWrodEndP.getY();
        double deltaX = (mWX2 - baseX);
        double deltaY = (mWY2 - baseY);

        // Bearing from the start point to the end point, in degrees clockwise from north
        double ang;
        if (deltaY != 0) {
            // Worked cases: dx=1, dy=1 gives half 2 and 45 degrees from atan, and
            // (2.25*180+360)%360 = 45. dx=1, dy=-1 gives half 1 and -45 degrees, and
            // (0.75*180+360)%360 = 135. dx=0, dy=-1 gives 180.
            int half = deltaY < 0 ? 1 : 2;
            ang = ((half + Math.atan(deltaX / deltaY) / Math.PI) * 180 + 360) % 360;
        } else {
            // Due east or west when dy is 0; identical points give 0.
            ang = deltaX > 0 ? 90 : deltaX < 0 ? 270 : 0;
        }
        // The int cast truncates, so a bearing of 45.9 is stored as 45.
        AppSettings.getInstance().setString("MATCHINGANGLE", "" + (int) ang);
        // Keeps the value clockwise from north; the quadrant branches below read this
        // form.
        ang = (ang + 360) % 360;
        StringBuffer sb = new StringBuffer();
        // A bearing of exactly 0 does not match this branch and reaches the last one, which
        // appends 360 - 0.
        if (ang > 0 && ang <= 90) {
            sb.append("北偏东");
            sb.append(ang);
        } else if (ang > 90 && ang <= 180) {

            sb.append("南偏东");
            // For a bearing of 120 this appends 60, the angle measured from the south axis.
            sb.append(180 - ang);
        } else if (ang > 180 && ang <= 270) {
            sb.append("南偏西");
            sb.append(ang - 180);
        } else {
            sb.append("北偏西");
            sb.append(360 - ang);
        }
        // Keep one decimal place
        int dotIndex = sb.lastIndexOf(".");
        if (dotIndex == -1) {
            dotIndex = sb.length();
        } else {
            dotIndex += 2;
        }
        String direction = sb.substring(0, dotIndex);
        direction = direction + "度";
        AppSettings.getInstance().setString("MATCHINGDIRECTION", direction);
    }

    @Override
    public boolean isTouchable() {
        return false;
    }
}
