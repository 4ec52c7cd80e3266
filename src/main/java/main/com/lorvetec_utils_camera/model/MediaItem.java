package main.com.mapzone_utils_camera.model;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

/**
 * One attachment file the browsers show: where it lies, its folder under 附件, where and when it
 * was taken, its author, the info stored with it, and the group it is shown in. Two items are the
 * same file when their paths are.
 */
public abstract class MediaItem implements Serializable {

    private int id;
    private String name;
    private String path;
    private String adjunctPath;
    private double longitude;
    private double latitude;
    private long time;
    private String author;
    private HashMap<String, String> extraInfo;
    private String groupName;

    /** 1 picture, 2 video or audio. */
    public abstract int getMediaType();

    public int getType() {
        return getMediaType();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLocalPath() {
        return path;
    }

    /** The folder under 附件, as stored in ADJUNCT_PATH. */
    public String getFolder() {
        return adjunctPath;
    }

    public void setAdjunctPath(String adjunctPath) {
        this.adjunctPath = adjunctPath;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /** Longitude and latitude. */
    public double[] getCoordinates() {
        return new double[] {longitude, latitude};
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCreator() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public HashMap<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(HashMap<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getGroupKey() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupId() {
        return id;
    }

    /** The path as a file names it: "a//b" and "a/b" are one file. */
    private String filePath() {
        return path == null ? null : new File(path).getPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && Objects.equals(filePath(), ((MediaItem) o).filePath());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filePath());
    }
}
