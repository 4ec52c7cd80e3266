/*
 * Resizes a SurfaceView's existing FrameLayout params so the target aspect ratio is scaled to fit
 * within the preview dimensions.
 */
package main.com.mapzone_utils_camera.surface;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SurfaceSizer {

    public static ViewGroup.LayoutParams fitToAspect(SurfaceView surface, int previewWidth, int previewHeight, int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Matching sizes return the params unchanged. The cast requires the surface's params to be
        // FrameLayout params.
        if (width == previewWidth && height == previewHeight) return layoutParams;
        float scaleY = height * 1.f / previewHeight;
        float scaleX = width * 1.f / previewWidth;
        // Taking the larger scale makes the result fit inside the preview on both axes. For
        // example, a 1000x500 preview with a 2000x2000 target gives scales 4 and 2, so the scale
        // is 4 and the params become 500x500.
        float scale = Math.max(scaleY, scaleX);
        // ceil rounds any fractional size up to the next whole pixel.
        int lw = (int) Math.ceil(width / scale);
        int lh = (int) Math.ceil(height / scale);
        layoutParams.width = lw;
        layoutParams.height = lh;
        // Returns the same params object it changed; the caller applies it to the view.
        return layoutParams;
    }
}
