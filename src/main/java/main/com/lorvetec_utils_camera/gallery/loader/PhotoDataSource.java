/*
 * Decodes gallery thumbnails on a two-thread pool and posts each result back to the main thread,
 * where it is cached and set on its image view. The cache exists only once attach has run; until
 * then every load decodes again and nothing is kept. A weak map from image view to path records
 * what each cell should show now, so a late result for a recycled cell is cached but not
 * displayed. For a video, decoding also reads its play length into the item and writes the
 * formatted time to the cell's TextView. After release, the pool is shut down and further loads
 * are rejected.
 */
package main.com.mapzone_utils_camera.gallery.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.com.mapzone_utils_camera.image.grid.GridSettings;
import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.java.com.mz_map_adjunct.imaging.BitmapSampler;

/**
 * Loads the browsers' thumbnails off the main thread, scaled to the grid's column width, and keeps
 * them in a memory cache; a video's thumbnail is its first frame, and its play length goes to the
 * time text that the cell left on the image's tag.
 */
public class PhotoDataSource {

    /** The browser's display mode, as the caller sets it. */
    public int mode;

    private final int imageSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private LruCache<String, Bitmap> cache;
    private int emptyImage;
    /** The path each image view is to show now. */
    private final Map<ImageView, String> shown = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public PhotoDataSource(FragmentActivity activity, int imageSize) {
        // Clamped to at least 1, so the sample-size request and the scaled frame width are never
        // zero.
        this.imageSize = Math.max(1, imageSize);
    }

    public void setEmptyImage(int resId) {
        emptyImage = resId;
    }

    public void attach(FragmentManager fragmentManager, GridSettings.GridConfig config) {
        // The budget is in bytes because sizeOf reports each bitmap's byte count. For example, a
        // 256 MB heap at the default 0.1 share gives about 25.6 MB. The Math.max keeps maxSize
        // positive, which LruCache requires.
        cache = new LruCache<String, Bitmap>(Math.max(1, config.getCacheBytes())) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void loadImage(String path, ImageView imageView) {
        load(path, null, imageView);
    }

    public void loadImage(AudioVideoItem item, ImageView imageView) {
        load(item.getPath(), item, imageView);
    }

    private void load(final String path, final AudioVideoItem video, final ImageView imageView) {
        // Recorded before the cache check, so a cache hit also supersedes any earlier request
        // still pending for this view.
        shown.put(imageView, path);
        Bitmap cached = cache == null ? null : cache.get(path);
        // A cached video frame is reused only once its play length has been read (timeStatus 1).
        // Otherwise the video is decoded again so that the duration gets set.
        if (cached != null && (video == null || video.getTimeStatus() != 0)) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder keeps a recycled cell from showing its previous picture while decoding
        // runs; 0 means no placeholder was set.
        if (emptyImage != 0) {
            imageView.setImageResource(emptyImage);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = video == null ? decodeImage(path) : decodeVideo(path, video);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached even when the cell has moved on, so the next request for this
                        // path is a cache hit.
                        if (bitmap != null && cache != null) {
                            cache.put(path, bitmap);
                        }
                        // the cell may show another item by now
                        if (!path.equals(shown.get(imageView))) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        // The time text is written only when the cell stored its TextView as the
                        // image view's tag.
                        if (video != null && imageView.getTag() instanceof TextView) {
                            ((TextView) imageView.getTag()).setText(video.getTimeText());
                        }
                    }
                });
            }
        });
    }

    private Bitmap decodeImage(String path) {
        // a file missing on the device (to be fetched from the server) has no thumbnail yet
        if (!new File(path).isFile()) {
            return null;
        }
        // The first pass reads only the dimensions, so BitmapSampler can choose a sample size for
        // an imageSize square before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = BitmapSampler.calculateInSampleSize(options, imageSize, imageSize);
        return BitmapFactory.decodeFile(path, options);
    }

    private Bitmap decodeVideo(String path, AudioVideoItem video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0 and still marks the time as read. A non-numeric value
            // throws NumberFormatException, which the catch below handles.
            video.setDuration(duration == null ? 0 : Long.parseLong(duration));
            Bitmap frame = retriever.getFrameAtTime();
            // The width is scaled to imageSize and the height keeps the aspect ratio: a 1920×1080
            // frame at 240 becomes 240×135. Both max calls keep the divisor and the height at
            // least 1.
            return frame == null ? null : Bitmap.createScaledBitmap(frame, imageSize,
                    Math.max(1, imageSize * frame.getHeight() / Math.max(1, frame.getWidth())), true);
        } catch (RuntimeException e) {
            // Setting 0 still marks the time as read. Because null is returned, nothing is cached.
            video.setDuration(0);
            return null;
        } finally {
            try {
                // The retriever is released on every path; an error while releasing is only
                // printed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Frees the cached thumbnails (the screen shows again and loads what it needs). */
    public void reset() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    public void release() {
        reset();
        // shutdownNow interrupts running decodes and drops queued ones.
        executor.shutdownNow();
    }
}
