package main.com.mapzone_utils_camera;

/**
 * The file CameraActivity saves a photo to.
 */
public class PhotoFile extends MediaFile {

    public PhotoFile(String path) {
        super(path);
    }
}
