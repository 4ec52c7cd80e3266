/*
 * Decodes pictures and video first frames on a single background thread and posts them to the main
 * thread. There they are cached under path plus target size and set on the view if it still wants
 * that key. The shared instance is created once from the application context, so the screen-width
 * fallback comes from the first caller. Full pictures target the view's width, while thumbnails
 * and video frames target 240 pixels.
 */
package main.com.mapzone_utils_camera.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.mz_map_adjunct.imaging.BitmapSampler;

/**
 * Loads the attachment views' pictures off the main thread into their image views, scaled to the
 * view (a thumbnail to a small square, a video to its first frame), and keeps them in a memory
 * cache.
 */
public class ImageLoader {

    /**
     * Edge length in pixels used by both thumbnail entry points.
     */
    private static final int THUMBNAIL_SIZE = 240;
    private static ImageLoader instance;

    /**
     * Fallback target for loadImage when the view has not been laid out yet.
     */
    private final int screenWidth;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One thread: two decoding at once could make the host's first native file calls together,
     * and its one-time JNI set-up is not thread-safe (it aborted the process). */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * An eighth of the heap, counted in bitmap bytes.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /** The picture each image view is to show now. */
    private final Map<ImageView, String> shown = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageLoader(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void loadImage(String path, ImageView view) {
        // Before layout the width is 0, so the screen width is used instead.
        int size = view.getWidth() > 0 ? view.getWidth() : screenWidth;
        load(path, size, false, view);
    }

    public void loadThumbnail(String path, ImageView view) {
        // Only a name ending in .mp4, in any case, is treated as video.
        load(path, THUMBNAIL_SIZE, path.toLowerCase().endsWith(".mp4"), view);
    }

    public void loadVideoThumbnail(String path, ImageView view) {
        load(path, THUMBNAIL_SIZE, true, view);
    }

    private void load(final String path, final int size, final boolean video, final ImageView view) {
        // Including the size lets one file be cached separately as a thumbnail ("/a.jpg@240") and
        // at full width.
        final String key = path + "@" + size;
        shown.put(view, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = video ? frameOf(path, size) : decode(path, size);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the view keeps what it had and nothing is cached, so the next
                        // call tries again.
                        if (bitmap == null) {
                            return;
                        }
                        cache.put(key, bitmap);
                        if (key.equals(shown.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The size is applied to both dimensions of the sampling request.
        options.inSampleSize = BitmapSampler.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap frameOf(String path, int size) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            // A frame no wider than the target is returned unscaled.
            if (frame == null || frame.getWidth() <= size) {
                return frame;
            }
            // Scales the width to the target and keeps the aspect ratio: 1280×720 at 240 gives
            // 240×135. The width here exceeds size, so the division is never by zero.
            return Bitmap.createScaledBitmap(frame, size, size * frame.getHeight() / frame.getWidth(), true);
        } catch (RuntimeException e) {
            // A file the retriever cannot open yields no frame.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
