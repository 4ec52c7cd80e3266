package main.java.com.mz_map_adjunct.photo;

import android.location.Location;

import java.util.HashMap;

/**
 * Told by CameraUtil when a photo was saved and registered, and asked for the watermark options
 * of a table's photos.
 */
public interface PhotoCallback {

    void onLocationUpdate(Location location, String fileName, String gid, String tableId);

    /** The watermark options (AdjunctConstants keys) for photos of the table; none by default. */
    default HashMap<String, String> getWatermarkInfo(String tableName) {
        return null;
    }
}
