// Stand-in for the map engine's image helper: reads where an image lies on the map (its world
// file) and which way it is turned (its EXIF orientation), and turns a bitmap.
package app.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import main.java.com.mz_map_adjunct.imaging.ScreenRect;

public class BitmapUtils {

    /** What readImageInfo found: the turn in degrees and the map bounds (empty when unknown). */
    public static class BitmapOptions {
        private int rotation;
        private final ScreenRect bounds = new ScreenRect();

        public int getRotation() {
            return rotation;
        }

        public ScreenRect getBounds() {
            return bounds;
        }
    }

    /**
     * The image's orientation from its EXIF data and its bounds from the world file beside it
     * (name.jgw, name.pgw, name.tfw or name.wld: pixel width, two turn terms, pixel height, and
     * the map X and Y of the top-left pixel).
     */
    public static BitmapOptions readImageInfo(String imagePath) {
        BitmapOptions options = new BitmapOptions();
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                options.rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                options.rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                options.rotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        File world = findWorldFile(imagePath);
        if (world == null) {
            return options;
        }
        double[] terms = new double[6];
        try (BufferedReader reader = new BufferedReader(new FileReader(world))) {
            for (int i = 0; i < 6; i++) {
                terms[i] = Double.parseDouble(reader.readLine().trim());
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return options;
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, size);
        ScreenRect bounds = options.bounds;
        bounds.setLeft(terms[4]);
        bounds.setTop(terms[5]);
        bounds.setRight(terms[4] + terms[0] * size.outWidth);
        bounds.setBottom(terms[5] + terms[3] * size.outHeight);
        bounds.updateSize();
        return options;
    }

    private static File findWorldFile(String imagePath) {
        int dot = imagePath.lastIndexOf('.');
        String base = dot > 0 ? imagePath.substring(0, dot) : imagePath;
        String ext = dot > 0 ? imagePath.substring(dot + 1) : "";
        String[] names = ext.length() >= 2
                ? new String[]{ext.charAt(0) + "" + ext.charAt(ext.length() - 1) + "w", ext + "w", "wld"}
                : new String[]{"wld"};
        for (String name : names) {
            File file = new File(base + "." + name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** A new bitmap turned clockwise by the degrees; always a copy, so the source may be recycled. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return turned == bitmap ? bitmap.copy(bitmap.getConfig(), false) : turned;
    }
}
