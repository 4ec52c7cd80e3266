package video;

/**
 * A video file to convert and the rotation its output is to be shown with.
 */
public class VideoSource {

    private final String path;
    private int rotation;
    private boolean rotationSet;

    public VideoSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Degrees clockwise (0, 90, 180, 270); apply false keeps the file's own rotation. */
    public void setRotation(int rotation, boolean apply) {
        this.rotation = ((rotation % 360) + 360) % 360;
        this.rotationSet = apply;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isRotationSet() {
        return rotationSet;
    }
}
