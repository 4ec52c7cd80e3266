package main.java.com.mz_map_adjunct;

import java.io.Serializable;

/**
 * One attachment of a record, as a row of the project's FS_DOCUMENT table: its type (1 photo,
 * 2 video, 3 audio), the table and record (MZGUID) it belongs to, the folder under 附件 and the
 * file name, where and when it was taken, its info text and its author.
 */
public class AdjunctItem implements Serializable {

    private final int type;
    private final String mapKey;
    private final String tableName;
    private final String guid;
    private final String folder;
    private final String guidPattern;
    private final String fileName;
    private final double longitude;
    private final double latitude;
    private final String time;
    private final String info;
    private final String creator;

    public AdjunctItem(int type, String mapKey, String tableName, String guid, String folder,
            String guidPattern, String fileName, double longitude, double latitude, String time,
            String info, String creator) {
        this.type = type;
        this.mapKey = mapKey;
        this.tableName = tableName;
        this.guid = guid;
        this.folder = folder;
        this.guidPattern = guidPattern;
        this.fileName = fileName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
        this.info = info;
        this.creator = creator;
    }

    public AdjunctItem(int type, String mapKey, String tableName, String guid, String folder,
            String guidPattern, String fileName, double longitude, double latitude, String time,
            String info) {
        this(type, mapKey, tableName, guid, folder, guidPattern, fileName, longitude, latitude,
                time, info, "");
    }

    public AdjunctItem(int type, String mapKey, String tableName, String guid, String folder,
            String guidPattern, String fileName, double longitude, double latitude, String time) {
        this(type, mapKey, tableName, guid, folder, guidPattern, fileName, longitude, latitude,
                time, "", "");
    }

    public int getType() {
        return type;
    }

    public int getFileType() {
        return type;
    }

    public int getMediaType() {
        return type;
    }

    public int getAdjunctType() {
        return type;
    }

    public String getMapKey() {
        return mapKey;
    }

    /** The table the record belongs to; the photo folder's second level. */
    public String getSubDirName() {
        return tableName;
    }

    /** The record's MZGUID; the photo folder's first level. */
    public String getDirName() {
        return guid;
    }

    public String getDirectoryName() {
        return guid;
    }

    /** The folder under 附件, as stored in ADJUNCT_PATH. */
    public String getFolderName() {
        return folder;
    }

    public String getFolder() {
        return folder;
    }

    public String getGuidPattern() {
        return guidPattern;
    }

    public String getFileName() {
        return fileName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getTime() {
        return time;
    }

    public String getInfo() {
        return info;
    }

    public String getCreator() {
        return creator;
    }
}
