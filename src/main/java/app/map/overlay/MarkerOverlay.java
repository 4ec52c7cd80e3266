/*
 * Keeps a list of map markers, draws each one as a labelled circle or as a shared icon with a
 * caption, and finds markers near a screen point. Each draw projects every marker and stores its
 * screen position on the marker, and findMarkerAt tests those stored positions against a square
 * around the tap. Hits are reported to the selection listener together with the index of the
 * nearest one. The gesture callbacks all return false, so selection runs only through
 * findMarkerAt.
 */
package app.map.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import gesture.event.TouchEvent;
import gesture.listener.TouchListener;
import app.map.data.FeatureRecord;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import app.map.render.CancelToken;

import com.mz_map_controlas.R;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class MarkerOverlay extends BaseLayer implements TouchListener {
    /**
     * Shared by every Marker of every overlay as scratch for projection, so calls to project must
     * not overlap.
     */
    private static GeoPoint tempGeoPoint = new GeoPoint(CoordinateSystem.getDefault(), 0, 0);
    /**
     * Non-null value returned by findMarkerAt when a marker was hit; null means no hit.
     */
    private static FeatureRecord noResult = new FeatureRecord(null, "");
    public ArrayList<Marker> markers = new ArrayList();
    /**
     * Half-width of the hit square in pixels: 12 dp doubled, so density 2.0 gives 48 pixels.
     */
    private double hitTolerance;
    private SelectionListener listener;
    /**
     * Outer circle radius in raw pixels, not scaled by density.
     */
    private float hitRadius = 50;
    private Paint circlePaint;
    private Paint labelPaint;
    private Marker selected;
    private Paint iconPaint;
    private Bitmap icon;
    private Paint iconLabelPaint;
    private Rect textBounds = new Rect();

    public MarkerOverlay(Context context) {

        float res = getScreenDensity(context);
        this.hitTolerance = 12.0f * res * 2.0f;
        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(res * 14);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        iconPaint = new Paint();
        iconPaint.setColor(Color.BLUE);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setAntiAlias(true);
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.hly);

        iconLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        iconLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        iconLabelPaint.setFakeBoldText(false);
        iconLabelPaint.setTextSize(res * 14);
        iconLabelPaint.setColor(Color.GRAY);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void clearMarkers() {
        markers.clear();
    }

    /**
     * After dispose markers is null; findMarkerAt then returns null, and the overlay cannot take
     * new markers.
     */
    public void dispose() {
        this.markers.clear();
        this.markers = null;

    }

    /**
     * 获取屏幕密度
     *
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private float getScreenDensity(Context context) {
        Display display;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include system decorations and are only available from API 17; older
        // devices fall back to getMetrics. Only the density factor is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return displayMetrics.density;
    }

    /**
     * adds a marker in world coordinates
     *
     * @param marker
     */
    public void addMarker(Marker marker) {
        markers.add(marker);
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        if (markers.isEmpty()) {
            return;
        }
        // Projecting here also stores screenPos, which findMarkerAt relies on; a marker never
        // drawn has no position and cannot be hit.
        for (Marker m : markers) {
            PointF pt = m.project(mapViewport);
            if (m.isIcon) {

                // Every icon marker uses the overlay's one icon bitmap, centred horizontally with
                // its bottom edge on the point.
                canvas.drawBitmap(icon, pt.x - icon.getWidth() / 2, pt.y - icon.getHeight(), iconPaint);

                String text = m.iconText;
                // Text is drawn twice: a wide stroke in a light colour as a halo, then a thin
                // black pass on top.
                iconLabelPaint.setStrokeWidth(10);
                iconLabelPaint.setColor(Color.parseColor("#FFBBFF"));
                iconLabelPaint.getTextBounds(text, 0, text.length(), textBounds);
                float height = textBounds.height();
                // The caption starts a quarter icon width left of the point and sits one icon
                // height plus one text height below it.
                float x = pt.x - icon.getWidth() / 4;
                float y = pt.y + height + icon.getHeight();
                canvas.drawText(text, x, y, iconLabelPaint);
                iconLabelPaint.setColor(Color.BLACK);
                iconLabelPaint.setStrokeWidth(0);
                canvas.drawText(text, x, y, iconLabelPaint);
            } else {


                // A translucent circle of hitRadius is drawn first, then an opaque circle of
                // radius 40 over it.
                circlePaint.setColor(Color.argb(220, 68, 224, 60));
                canvas.drawCircle(pt.x, pt.y, this.hitRadius, circlePaint);
                circlePaint.setColor(Color.rgb(0, 255, 0));
                canvas.drawCircle(pt.x, pt.y, 40, circlePaint);

                // Baseline offsets the centre by half of top plus bottom, which centres the text
                // vertically; with top -20 and bottom 5 it lands 7.5 pixels below the point,
                // truncated to an int.
                String text = m.label;

                //define the text baseLine on the y
                int baseline = (int) (pt.y - (labelPaint.getFontMetrics().top / 2) - (labelPaint.getFontMetrics().bottom / 2));
                labelPaint.setColor(Color.WHITE);
                labelPaint.setStrokeWidth(10);
                canvas.drawText(text, pt.x, baseline, labelPaint);

                labelPaint.setColor(Color.BLACK);
                labelPaint.setStrokeWidth(0);
                canvas.drawText(text, pt.x, baseline, labelPaint);
            }

        }
    }

    /**
     * The screen is scaned in reverse order of markers
     *
     * @param point
     * @return
     */

    public FeatureRecord findMarkerAt(PointF point) {
        // The listener must be set before a hit, since it is called without a null check.
        if (markers == null || markers.size() <= 0) {
            return null;
        }

        float xtool = point.x;
        float ytool = point.y;

        // Square hit test: a tap at (100, 100) with tolerance 48 accepts positions from 52 to 148
        // on both axes.
        final double tolerance = hitTolerance;
        final double left = xtool - tolerance;
        final double right = xtool + tolerance;
        final double bottom = ytool - tolerance;
        final double top = ytool + tolerance;

        double x, y;
        int count = markers.size();

        List<Marker> touchList = new ArrayList<>();
        // Scanning from the end puts the most recently added markers first in touchList.
        for (int i = count - 1; i >= 0; i--) {
            PointF PointF = markers.get(i).screenPos;
            if (PointF == null) {
                continue;
            }
            x = PointF.x;
            y = PointF.y;
            if ((x >= left && x <= right && y >= bottom && y <= top)) {
                touchList.add(markers.get(i));
            }
        }
        if (touchList.size() == 0) {
            return null;
        }
        // A single hit is selected directly and reported at index 0.
        if (touchList.size() == 1) {
            selected = touchList.get(0);
            listener.onSelect(touchList, 0);
            return noResult;
        }

        double shortest = Double.MAX_VALUE;
        Marker tmpMarker;
        for (Marker marker : touchList) {
            tmpMarker = marker;
            PointF PointF = tmpMarker.screenPos;
            float xx = Math.abs(PointF.x - point.x);
            float yy = Math.abs(PointF.y - point.y);
            double distance = Math.sqrt(xx * xx + yy * yy);
            // Strict comparison keeps the first of equally near markers, which is the more
            // recently added one.
            if (distance < shortest) {
                shortest = distance;
                selected = tmpMarker;
            }
        }
        // The index refers to touchList, not to markers.
        int index = touchList.indexOf(selected);
        listener.onSelect(touchList, index);

        return noResult;
    }

    @Override
    public boolean onSingleTap(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFeatureTap(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFeatureDoubleTap(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onFeatureLongPress(TouchEvent touchEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public boolean onTouchDown(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public Envelope getLayerType() {
        return null;
    }

    @Override
    public boolean onTouchUp(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent motionEvent, MapControl mapControl) {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Receives the hits found by findMarkerAt.
     */
    public interface SelectionListener {
        /**
         * called when the user taps on markers
         *
         * @param markers the markers at the tapped position
         * @param index   index of the marker nearest to the tap
         */
        public void onSelect(List<Marker> markers, int index);
    }

    /**
     * A marker holds its map position, its text, and the last screen position computed by project.
     */
    public static class Marker {
        public String label;
        public PointF screenPos;
        public double[] coords;
        public boolean isIcon;

        public String iconPath;
        public String iconText;

        /**
         * @param coords coords[0] is X, coords[1] is Y
         * @param label
         */
        public Marker(double[] coords, String label) {
            super();
            this.coords = coords;
            this.label = label;
            isIcon = false;
        }

        public PointF project(MapViewport mapViewport) {
            // Coordinates are read as X and Y in the default coordinate system, through the shared
            // static point.
            tempGeoPoint.setXY(coords[0], coords[1]);
            screenPos = mapViewport.geoToScreen(tempGeoPoint);
            return screenPos;
        }

        /**
         * Icon markers show iconText under the icon; draw does not use iconPath.
         */
        public Marker(double[] coords, String iconPath, String iconText, String coords123) {
            super();
            this.coords = coords;
            this.iconPath = iconPath;
            this.iconText = iconText;
            isIcon = true;
        }
    }

}
