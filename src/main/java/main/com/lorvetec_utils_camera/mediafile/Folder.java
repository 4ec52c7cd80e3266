package main.com.mapzone_utils_camera.mediafile;

import java.util.List;

import main.com.mapzone_utils_camera.model.ImageItem;

/**
 * A gallery folder and the pictures found in it; two folders are the same when their paths are.
 */
public class Folder {

    public String path;
    public List<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        return o instanceof Folder && path != null && path.equals(((Folder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
