/*
 * Receives location results, either for a single id and path, or for lists of ids and paths that
 * share one location, time and height type.
 */
package main.com.mapzone_utils_camera.location;

import android.location.Location;

import java.util.List;

/**
 * 定位结果回调
 */
public interface LocationCallback {

    void onLocation(String id, Location location, String path, String time, int faceClass);

    void onLocations(List<String> id, List<String> path, Location location, String time, String heightType, int faceClass);
}
