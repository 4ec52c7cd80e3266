/*
 * Draws a navigation arrow bitmap at a movable geographic position. The constructor decodes the
 * drawable once, downsampled to fit a target size, and wraps it in a BitmapSymbol. setPosition
 * moves the arrow, and draw places the image so its bottom center sits on that position. hide
 * clears the position and stops drawing.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.mz_map_controlas.R;

import app.map.render.CancelToken;
import app.core.GeoMap;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import app.map.symbol.MathUtil;
import app.util.symbol.BitmapSymbol;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class NavArrowOverlay extends BaseLayer {

    private GeoPoint position;

    private Bitmap arrowBitmap;

    private float targetWidth = 2.0f;

    private float targetHeight = 3.0f;

    private boolean visible = true;

    private BitmapSymbol renderer;

    public NavArrowOverlay(final Context context, final GeoMap geoMap) {
        renderer = new BitmapSymbol(this.loadScaledBitmap(context));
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
        if (this.visible) {
            if (position == null) {
                return;
            }
            final PointF screen = viewport.geoToScreen(position);
            // Anchor the arrow image at its bottom center
            final float left = screen.x - arrowBitmap.getWidth() / 2;
            final float top = screen.y - arrowBitmap.getHeight();
            // Reuses the projected PointF as the top-left corner given to the renderer; the
            // offsets depend on arrowBitmap holding the second-pass image.
            screen.set(left, top);
            renderer.draw(screen, canvas);
        }
    }

    public void setPosition(final GeoPoint point) {
        this.position = point;
    }

    public void hide() {
        position = null;
        // setPosition does not reset visible.
        visible = false;
    }

    private Bitmap loadScaledBitmap(final Context context) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // The first pass only fills outWidth and outHeight; with inJustDecodeBounds set, no pixels
        // are decoded.
        options.inJustDecodeBounds = true;
        arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav, options);
        final float maxWidth = MathUtil.toPixels(5, targetWidth);
        final float maxHeight = MathUtil.toPixels(5, targetHeight);
        if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            // Doubles the sample size while both halved sides still exceed the limits. Example: a
            // 400x600 image against limits 50x75 has halves 200 and 300. The size goes from 1 to 2
            // (200>50, 300>75) and from 2 to 4 (100>50, 150>75), then 50>50 fails, so the image
            // decodes at about 100x150.
            for (; halfWidth / sampleSize > maxWidth && halfHeight / sampleSize > maxHeight; sampleSize *= 2) {
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels and replaces the first-pass value; draw reads this
        // bitmap's size for its offsets.
        arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav, options);
        return arrowBitmap;
    }

    @Override
    public boolean isTouchable() {
        return false;
    }
}
