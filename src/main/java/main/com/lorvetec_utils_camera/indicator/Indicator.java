package main.com.mapzone_utils_camera.indicator;

/**
 * A level or direction indicator the camera screen may show over the preview.
 */
public interface Indicator {

    void activate();
}
