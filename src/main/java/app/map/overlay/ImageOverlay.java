/*
 * Shows one image file on the map, stretched over a rectangle given in map coordinates. loadImage
 * checks that the file exists, reads its image info, then decodes, downsamples and rotates the
 * bitmap on a background thread and asks the map to refresh. Each draw converts the image's map
 * bounds into a screen rectangle, scales the bitmap to it and paints it, skipping rectangles that
 * are too small or too large.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;

import app.common.image.BitmapUtils;
import app.map.geometry.Envelope;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.BaseLayer;
import app.map.render.CancelToken;
import app.map.symbol.MathUtil;

import java.io.File;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.java.com.mz_map_adjunct.imaging.BitmapSampler;
import main.java.com.mz_map_adjunct.imaging.ScreenRect;

public class ImageOverlay extends BaseLayer {
    private ScreenRect imageBounds = new ScreenRect();
    private final Paint borderPaint;
    private BitmapUtils.BitmapOptions imageOptions;
    private MapControl mapControl = null;
    private Bitmap image;
    private Paint imagePaint;
    private Bitmap thumbnail;
    private String imagePath = "";
    private boolean loaded = false;

    public ImageOverlay(Context context) {

        borderPaint = new Paint();
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setAntiAlias(true);
        imagePaint = new Paint();
        imagePaint.setAntiAlias(false);

        //================ref thumb ==============
        Matrix m = new Matrix();
        // Builds a square ARGB bitmap whose side is twice the converted size.
        int thumbSize = (int) MathUtil.toPixels(5, 3.0f) * 2;
        thumbnail = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
        m = new Matrix();
        Canvas thumbCanvas = new Canvas(thumbnail);
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, which feed BitmapSampler with a
     * 2000 by 2000 target to choose a power-of-two style sample size for the real decode.
     */
    public static Bitmap decodeScaled(String imagePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        int sampleSize = BitmapSampler.calculateInSampleSize(opt, 2000, 2000);
        opt.inSampleSize = sampleSize;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, opt);
    }

    /**
     * Returns null when the file cannot be decoded; the unrotated decode is recycled once the
     * rotated copy exists.
     */
    private Bitmap rotateImage() {
        Bitmap myBitmap = decodeScaled(this.imagePath);
        if (myBitmap == null) {
            return null;
        }
        Bitmap scaledBitmap = BitmapUtils.rotateBitmap(myBitmap, imageOptions.getRotation());
        myBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * A missing file is silently ignored and leaves any earlier image in place. setMapControl must
     * have been called first, because the background task calls refresh on that control.
     */
    public void loadImage(String imagePath) {

        if (!new File(imagePath).exists()) {
            return;
        }
        this.imagePath = imagePath;
        // loaded becomes true before the bitmap exists; drawImage also waits for image to be
        // non-null.
        this.loaded = true;

        imageOptions = BitmapUtils.readImageInfo(imagePath);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // Runs on a thread pool, so image is published from a background thread and the
                // refresh triggers a redraw that can use it.
                image = rotateImage();
                mapControl.refresh();
            }
        });
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, CancelToken cancelToken) {
        drawImage(canvas, mapViewport);
    }

    private void drawImage(Canvas canvas, MapViewport mapViewport) {
        if (!loaded || imageOptions == null || image == null) {
            return;
        }
        // A cloned viewport is passed, so conversion cannot change the live one; imageBounds is
        // reused as the output on every draw.
        computeBounds(mapViewport.clone(), imageOptions.getBounds(), imageBounds);
        // Rectangles under 10 pixels or over 5000 pixels on either side draw nothing, which avoids
        // scaling bitmaps to tiny or very large sizes.
        if (imageBounds.getWidth() < 10
                || imageBounds.getHeight() < 10) {

        } else if (imageBounds.getWidth() > 5000
                || imageBounds.getHeight() > 5000) {

        } else {
            // A new scaled bitmap is made every frame to match the current screen size.
            Bitmap scaledImage = scaleBitmap(image, imageBounds.getWidth(),
                    imageBounds.getHeight());
            canvas.drawBitmap(scaledImage, (float) imageBounds.getLeft(), (float) imageBounds.getTop(),
                    imagePaint);

            // Bitmap.createBitmap can return the source itself when no scaling is needed, so only
            // a separate copy is recycled.
            if (scaledImage != image) {
                scaledImage.recycle();
            }
        }
    }


    public static Bitmap scaleBitmap(Bitmap bitmap, double scaledWidth,
                                     double scaledHeight) {

        float bmpWidth = bitmap.getWidth();
        float bmpHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Independent x and y factors, so aspect ratio is not kept; a 1000 by 500 bitmap sent to
        // 500 by 250 gets factors 0.5 and 0.5.
        matrix.postScale((float) scaledWidth / bmpWidth,
                (float) scaledHeight / bmpHeight);

        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) bmpWidth, (int) bmpHeight, matrix, true);

        return resultBitmap;
    }

    /**
     * 地理坐标转化为屏幕坐标
     */

    private ScreenRect computeBounds(MapViewport mapViewport, ScreenRect sourceBounds,
                                     ScreenRect resultBounds) {

        // The bounds' left and top are read as X and Y in the default coordinate system, and right
        // and bottom as the opposite corner.
        GeoPoint point = new GeoPoint(CoordinateSystem.getDefault(),
                sourceBounds.getLeft(), sourceBounds.getTop());
        PointF topLeft = mapViewport.geoToScreen(point);
        resultBounds.setLeft(topLeft.x);
        resultBounds.setTop(topLeft.y);

        point.setXY(sourceBounds.getRight(), sourceBounds.getBottom());
        PointF bottomRight = mapViewport.geoToScreen(point);
        resultBounds.setRight(bottomRight.x);
        resultBounds.setBottom(bottomRight.y);
        // Recomputes the rectangle's size after its four edges are set, before drawImage reads
        // width and height.
        resultBounds.updateSize();
        return resultBounds;
    }

    public void setMapControl(MapControl control) {
        this.mapControl = control;
    }

    public void setPhoto(PhotoOverlay.PhotoItem photoItem) {

    }


    @Override
    public CoordinateSystem getCoordinateSystem() {
        return null;
    }

    @Override
    public Envelope getLayerType() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
