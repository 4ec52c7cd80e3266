package main.com.mapzone_utils_camera.model;

/**
 * A recorded video (media type 2) or audio (3) attachment, with its play length once it is read.
 */
public class AudioVideoItem extends MediaItem {

    private int mediaType = 2;
    private long duration;
    /** 0 while the play length has not been read yet, 1 once it has. */
    private int timeStatus;

    @Override
    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getTimeStatus() {
        return timeStatus;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        timeStatus = 1;
    }

    public String getTimeText() {
        return TimeFormatter.formatTime(duration);
    }
}
