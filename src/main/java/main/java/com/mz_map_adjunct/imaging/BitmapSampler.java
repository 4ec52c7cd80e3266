package main.java.com.mz_map_adjunct.imaging;

import android.graphics.BitmapFactory;

/**
 * Sample sizes for decoding large pictures.
 */
public class BitmapSampler {

    /**
     * The largest power of two that keeps the decoded picture (bounds already read into options)
     * at least the required width and height.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
