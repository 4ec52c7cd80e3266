package main.com.mapzone_utils_camera.model;

/**
 * A recorded video or audio attachment.
 */
public class AudioVideoItem extends MediaItem {

    @Override
    public int getMediaType() {
        return 2;
    }
}
