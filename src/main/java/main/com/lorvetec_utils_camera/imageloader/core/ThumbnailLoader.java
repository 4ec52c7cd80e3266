package main.com.mapzone_utils_camera.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Small pictures of photo files for the camera's last-photo button.
 */
public class ThumbnailLoader {

    /** The photo decoded at about the given width (null when it can't be read). */
    public static Bitmap loadThumbnail(int width, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = width > 0 ? Math.max(1, options.outWidth / width) : 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
