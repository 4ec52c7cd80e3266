package main.com.mapzone_utils_camera.indicator;

/**
 * Holds the indicator the camera screen activates; none unless one is registered.
 */
public class IndicatorManager {

    private static final IndicatorManager INSTANCE = new IndicatorManager();

    private Indicator indicator;

    public static IndicatorManager getInstance() {
        return INSTANCE;
    }

    public Indicator getIndicator() {
        return indicator;
    }
}
