/*
 * Holds one download mission: who created it and when, whether the current user may download or
 * upload it, and its id, name, download count and scheme id. The fields are set only by the
 * constructors. It implements Serializable, so a whole instance can go through Java serialization.
 */
package app.transfer.model;

import java.io.Serializable;

/**
 * 服务器上的一个数据下载任务（v1/missions.do 的一项，或工程目录中任务信息文件的内容）
 */
public class MissionInfo implements Serializable {
    private String createTime;
    private String createUserID;
    /** 1 可下载，0 不允许当前用户下载 */
    private int downloadable;
    /** 1 可上传，0 不允许上传 */
    private int uploadable;
    private String missionID;
    private String missionName;
    private long downloadCount;
    private String schemeID;

    public MissionInfo(String createTime, String createUserID, int downloadable, int uploadable,
                       String missionID, String missionName, long downloadCount, String schemeID) {
        this.createTime = createTime;
        this.createUserID = createUserID;
        this.downloadable = downloadable;
        this.uploadable = uploadable;
        this.missionID = missionID;
        this.missionName = missionName;
        this.downloadCount = downloadCount;
        this.schemeID = schemeID;
    }

    /**
     * Boolean form of the constructor: true is stored as 1 and false as 0, so isDownload and
     * isUpload read back the same values.
     */
    public MissionInfo(String createTime, String createUserID, boolean download, boolean upload,
                       String missionID, String missionName, long downloadCount, String schemeID) {
        this(createTime, createUserID, download ? 1 : 0, upload ? 1 : 0, missionID, missionName, downloadCount, schemeID);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCreateUser() {
        return createUserID;
    }

    public int getDownloadable() {
        return downloadable;
    }

    /**
     * Any non-zero value counts as downloadable, not just 1.
     */
    public boolean isDownload() {
        return downloadable != 0;
    }

    public boolean isUpload() {
        return uploadable != 0;
    }

    public String getMissionId() {
        return missionID;
    }

    public String getMissionName() {
        return missionName;
    }

    /**
     * Returns the same field as getMissionName.
     */
    public String getName() {
        return missionName;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    public String getSchemeId() {
        return schemeID;
    }
}
