package app.track;

import com.calvira.dradavo.common.AppSettings;

/**
 * The thresholds of TrackManager's fix filters, read from the app settings with plain defaults:
 * the longest gap between fixes (s), the shortest step kept (m), the step after which a point is
 * marked for upload (m) and the smoothing window (ms).
 */
public class TrackConfig {

    public static long getMaxInterval() {
        return AppSettings.getInstance().getInt("track_max_interval", 60);
    }

    public static long getMinDistance() {
        return AppSettings.getInstance().getInt("track_min_distance", 5);
    }

    public static long getMaxUploadDistance() {
        return AppSettings.getInstance().getInt("track_max_upload_distance", 100);
    }

    public static long getSmoothingInterval() {
        return AppSettings.getInstance().getInt("track_smoothing_interval", 5000);
    }
}
