package main.java.com.mz_map_adjunct;

/**
 * Intent extra keys shared with the camera.
 */
public class Statics {

    /** The save mode the camera is opened with (empty for a normal save, "temp" to keep it pending). */
    public static final String MAP_TAG = "map_tag";
}
