package main.com.mapzone_utils_camera.model;

/**
 * A picture: of the record's attachments, or of the gallery (path, name and date taken).
 */
public class ImageItem extends MediaItem {

    public String path;
    public String name;
    public long time;

    public ImageItem() {
    }

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
        setPath(path);
        setName(name);
        setTime(time);
    }

    @Override
    public int getMediaType() {
        return 1;
    }
}
