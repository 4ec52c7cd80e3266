package main.com.mapzone_utils_camera.image.grid;

/**
 * Settings of the browsers' thumbnail grid.
 */
public class GridSettings {

    /** The share of the app's memory that the thumbnail cache may take. */
    public static class GridConfig {
        private float sizePercent = 0.1f;

        public void setSizePercent(float sizePercent) {
            this.sizePercent = sizePercent;
        }

        public int getCacheBytes() {
            return Math.round(Runtime.getRuntime().maxMemory() * sizePercent);
        }
    }
}
