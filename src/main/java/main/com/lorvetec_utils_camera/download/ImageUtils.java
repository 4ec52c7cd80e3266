package main.com.mapzone_utils_camera.download;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.java.com.mz_map_adjunct.imaging.BitmapSampler;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.ExifInfo;

/**
 * Helpers of the camera screens for pictures and media files.
 */
public class ImageUtils {

    /** The MD5 of the file's bytes in hex, empty when it can't be read. */
    public static String computeFileInfo(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Fills the item from its file: the time it was written, then where and when it was taken and
     * the info kept in its trailer, when it has one.
     */
    public static void readMediaInfo(MediaItem item) {
        item.setTime(new File(item.getPath()).lastModified());
        try {
            ExifInfo info = ExifInfo.fromBytes(CameraUtil.readAppendedInfo(item.getPath()));
            if (info == null) {
                return;
            }
            item.setLongitude(info.getLongitude());
            item.setLatitude(info.getLatitude());
            if (info.getTime() > 0) {
                item.setTime(info.getTime());
            }
            if (!TextUtils.isEmpty(info.getPictureInfo())) {
                item.setExtraInfo(CameraUtil.parseJsonToMap(info.getPictureInfo()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device's turn rounded to a multiple of 90 degrees; the last one is kept until the turn
     * is 50 degrees away from it, so that the buttons don't flip back and forth near 45.
     */
    public static int roundOrientation(int degrees, int last) {
        if (last != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int distance = Math.abs(degrees - last);
            if (Math.min(distance, 360 - distance) < 50) {
                return last;
            }
        }
        return ((degrees + 45) / 90 * 90) % 360;
    }

    /** How far the screen is turned from the device's natural orientation, in degrees. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /** The JPEG decoded at no less than the given size, halving while it stays above it. */
    public static Bitmap decodeScaled(byte[] jpeg, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = width > 0 && height > 0 ? BitmapSampler.calculateInSampleSize(options, width, height) : 1;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }

    /** The bitmap turned clockwise by the degrees (itself when that is a whole turn). */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The clockwise turn (0, 90, 180, 270) the photo's EXIF orientation asks for; 0 when unreadable. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new android.media.ExifInterface(path).getAttributeInt(
                    android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        return rotateBitmap(bitmap, degrees);
    }

    /** The bitmap as a JPEG of quality 80, decoded again; null for null. */
    public static Bitmap compress(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The largest centred circle of the bitmap, transparent around it; null for null. */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(round);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return round;
    }
}
