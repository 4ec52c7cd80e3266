package main.com.mapzone_utils_camera;

import android.net.Uri;

import java.io.File;

/**
 * A file the camera writes a picture or video to.
 */
public class MediaFile extends File {

    public MediaFile(String path) {
        super(path);
    }

    public Uri getUri() {
        return Uri.fromFile(this);
    }
}
