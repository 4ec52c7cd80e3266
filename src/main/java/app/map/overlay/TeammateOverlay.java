/*
 * Shows teammate markers as icons with optional text labels and finds which marker a screen point
 * hits. Each draw projects every marker and caches its screen position in the marker. findMarkerAt
 * tests those cached positions against a square around the touch point, so hits reflect the last
 * drawn frame. On a hit it picks the nearest candidate, gives the candidate list and the chosen
 * index to the listener, and returns a shared non-null record; a miss returns null. Hit size and
 * text size scale with the display density read at construction.
 */
package app.map.overlay;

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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mz_map_controlas.R;

import java.util.ArrayList;
import java.util.List;

import app.map.render.CancelToken;
import app.map.data.FeatureRecord;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import gesture.event.TouchEvent;
import app.ui.listener.OverlayListener;
import gesture.listener.TouchListener;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TeammateOverlay extends BaseLayer implements TouchListener {

        public static class TeammateMarker {
            public double[] coordinates;

            public String label;

            public String name;

            public PointF screenPoint;

            public TeammateMarker(final double x, final double y, final String name, final String label) {
                this.coordinates = new double[]{x, y};
                this.name = name;
                this.label = label;
            }

            public PointF project(final MapViewport viewport) {
                // All markers reuse this one static point and overwrite it on each call, so marker
                // coordinates are always read in the default coordinate system. The result is also
                // cached in screenPoint for findMarkerAt.
                TeammateOverlay.emptyPoint.setCoordinates(coordinates[0], coordinates[1]);
                screenPoint = viewport.geoToScreen(TeammateOverlay.emptyPoint);
                return screenPoint;
            }
        }

        private static GeoPoint emptyPoint;

        /**
         * The same instance is returned for every hit to signal success; it carries no marker
         * data, since the choice goes to the listener.
         */
        private static FeatureRecord emptyResult;

        private Context context;

        private TeammateOverlay.TeammateMarker selected;

        private double hitRadius = 0.0;

        private Bitmap icon;

        public ArrayList<TeammateOverlay.TeammateMarker> markers = new ArrayList<>();

        private OverlayListener listener;

        private Paint fillPaint;

        private CoordinateSystem spatialRef;

        private final float density;

        private Rect textBounds;

        private TextPaint textPaint;

        static {
            TeammateOverlay.emptyPoint = new GeoPoint(CoordinateSystem.getDefault(), 0.0, 0.0);
            TeammateOverlay.emptyResult = new FeatureRecord(null, "");
        }

        public TeammateOverlay(final Context context) {
            spatialRef = CoordinateSystem.getDefault();
            textBounds = new Rect();
            this.context = context;
            density = getDensity(this.context);
            // A half-side of 24 density-independent pixels: at density 2 that is 48 pixels each
            // way, a 96-pixel square.
            hitRadius = ((12.0f * density) * 2.0);
            fillPaint = new Paint();
            fillPaint.setColor(-16776961);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStrokeWidth(0.0f);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(density * 16.0f);
            textPaint.setColor(-16777216);
            icon = this.loadBitmap(R.drawable.position_teammate_normal);
        }

        public void setListener(final OverlayListener listener) {
            this.listener = listener;
        }

        @Override
        public CoordinateSystem getCoordinateSystem() {
            return spatialRef;
        }

        @Override
        public Envelope getExtent() {
            return null;
        }

        @Override
        public void draw(final Canvas canvas, final MapViewport viewport, final CancelToken cancelToken) {
            // Draws nothing for a null list (after clearMarkers) or an empty one.
            if (markers != null && markers.size() > 0) {
                // Any exception stops drawing the remaining markers for this frame and is only
                // printed.
                try {
                    for (final TeammateMarker marker : markers) {
                        final PointF screen = marker.project(viewport);
                        // Puts the icon's bottom center on the marker's point.
                        canvas.drawBitmap(icon, screen.x - icon.getWidth() / 2, screen.y - icon.getHeight(), fillPaint);
                        final String label = marker.label;
                        if (!TextUtils.isEmpty(label)) {
                            // Draw a wide halo first, then the label text on top of it
                            textPaint.setStrokeWidth(10.0f);
                            textPaint.setColor(Color.parseColor("#FFBBFF"));
                            textPaint.getTextBounds(label, 0, label.length(), textBounds);
                            textBounds.width();
                            final float textHeight = textBounds.height();
                            final float textX = screen.x;
                            // The baseline sits one icon height plus half the text height below
                            // the point.
                            final float textY = screen.y + textHeight / 2.0f + icon.getHeight();
                            canvas.drawText(label, textX, textY, textPaint);
                            // Restores the color and stroke so this second pass draws plain text
                            // and the next marker starts from known values.
                            textPaint.setColor(-16777216);
                            textPaint.setStrokeWidth(0.0f);
                            canvas.drawText(label, textX, textY, textPaint);
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onTouchDown(final TouchEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onTouchMove(final TouchEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent event, final MotionEvent event2, final float velocityX, final float velocityY, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent event, final MotionEvent event2, final float distanceX, final float distanceY, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onDown(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onTouchUp(final TouchEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onLongPress(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        /**
         * Works in screen pixels against the screenPoint values cached by the last draw; a marker
         * not yet drawn has no screenPoint and is skipped.
         */
        public FeatureRecord findMarkerAt(final PointF point) {
            if (markers != null && markers.size() > 0) {
                final double minX = point.x - hitRadius;
                final double maxX = point.x + hitRadius;
                final double minY = point.y - hitRadius;
                final double maxY = point.y + hitRadius;
                final int count = markers.size();
                final List candidates = new ArrayList<>();
                // Scans from the last marker added to the first, so candidates are in reverse
                // insertion order.
                for (int i = count - 1; i >= 0; --i) {
                    final PointF screen = markers.get(i).screenPoint;
                    if (screen == null) {
                        continue;
                    }
                    final double screenX = screen.x;
                    final double screenY = screen.y;
                    if (screenX >= minX && screenX <= maxX && screenY >= minY && screenY <= maxY) {
                        candidates.add(markers.get(i));
                    }
                }
                if (candidates.size() == 0) {
                    return null;
                } else if (candidates.size() == 1) {
                    selected = (TeammateMarker) candidates.get(0);
                    listener.onItemsSelected(candidates, 0);
                    return emptyResult;
                } else {
                    // Several markers are in range: pick the one nearest to the touch point
                    double nearest = Double.MAX_VALUE;
                    for (final TeammateMarker marker : (List<TeammateMarker>) candidates) {
                        final PointF screen = marker.screenPoint;
                        final float dx = Math.abs(screen.x - point.x);
                        final float dy = Math.abs(screen.y - point.y);
                        final double distance = Math.sqrt(dx * dx + dy * dy);
                        // Strict comparison keeps the first candidate on a tie, which is the
                        // later-added marker because of the reverse scan.
                        if (distance < nearest) {
                            selected = marker;
                            nearest = distance;
                        }
                    }
                    // The nearest marker's position in the candidate list is the index the
                    // listener receives.
                    int index = candidates.indexOf(selected);
                    listener.onItemsSelected(candidates, index);
                    return emptyResult;
                }
            } else {
                return null;
            }
        }

        @Override
        public boolean onShowPress(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event, final MapControl mapControl) {
            return false;
        }

        private float getDensity(final Context context) {
            final Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics is used from API 17 up, and getMetrics on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }
            return metrics.density;
        }

        public Bitmap loadBitmap(final int id) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }

        @Override
        public boolean isTouchable() {
            return true;
        }

    public void clearMarkers() {
        // draw and findMarkerAt treat null as empty, and addMarker builds a new list.
        this.markers = null;
    }

    public void addMarker(TeammateMarker marker) {
        if (markers == null) {
            markers = new ArrayList<>();
        }
        markers.add(marker);
    }
}
