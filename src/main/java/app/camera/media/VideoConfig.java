package app.camera.media;

import com.calvira.dradavo.common.AppSettings;

/**
 * Video recording options: the lower bit rate is used when the "videoLowBitRate" preference is on.
 */
public class VideoConfig {

    public static final String KEY_LOW_BIT_RATE = "videoLowBitRate";

    public static boolean useLowBitRate() {
        return AppSettings.getInstance().getBoolean(KEY_LOW_BIT_RATE, false);
    }
}
