package main.com.mapzone_utils_camera.download;

import android.location.Location;

import main.java.com.mz_map_adjunct.photo.ExifInfo;

/**
 * The info block appended to a recorded video: where and when it was taken, the MD5 of the
 * original file and the sensor info (takeVideoInfo), in the photo trailer's layout so that the
 * same reader reads it back.
 */
public class VideoInfoBuilder {

    private final ExifInfo info;

    public VideoInfoBuilder(Location location, String fileMd5, String videoInfo) {
        info = new ExifInfo(location, fileMd5, videoInfo);
    }

    public byte[] build() {
        return info.toBytes();
    }
}
