/*
 * A plain mutable holder. The implicit no-argument constructor leaves every String field null,
 * projectCount 0 and both flags false. Each setter stores its argument as given, with no check,
 * trimming or conversion, so the matching getter returns exactly what a caller set.
 */
package cn.dradavo.mapzone.bean;

/**
 * The programme file of a project downloaded from the data server: how it was downloaded (by
 * mission or by scheme and scope) and the mission, scheme and scope it belongs to.
 */
public class ProgrammeFileBean {
    /**
     * Free text. The bean accepts any value, including null, so code that branches on the download
     * type must agree on the exact strings it compares.
     */
    private String downLoadType;
    private String missionID;
    private String missionName;
    private String schemeID;
    private String schemeName;
    /**
     * scopeMessage and scopeJson are independent strings. scopeJson is never parsed here, so
     * malformed JSON is only noticed by whoever reads it.
     */
    private String scopeMessage;
    private String scopeJson;
    private String projcetName;
    private String projectId;
    /**
     * Kept as text in whatever format the caller set; nothing here parses or orders it.
     */
    private String createTime;
    private String createUserID;
    /**
     * Any int is accepted, negatives included, and an unset count reads as 0.
     */
    private int projectCount;
    /**
     * The download and upload permissions are separate flags, and both read false until set.
     */
    private boolean enableDownload;
    private boolean enableUpload;

    public String getDownLoadType() {
        return downLoadType;
    }

    public void setDownLoadType(String downLoadType) {
        this.downLoadType = downLoadType;
    }

    public String getMissionID() {
        return missionID;
    }

    public void setMissionID(String missionID) {
        this.missionID = missionID;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public String getSchemeID() {
        return schemeID;
    }

    public void setSchemeID(String schemeID) {
        this.schemeID = schemeID;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getScopeMessage() {
        return scopeMessage;
    }

    public void setScopeMessage(String scopeMessage) {
        this.scopeMessage = scopeMessage;
    }

    public String getScopeJson() {
        return scopeJson;
    }

    public void setScopeJson(String scopeJson) {
        this.scopeJson = scopeJson;
    }

    public String getProjcetName() {
        return projcetName;
    }

    public void setProjcetName(String projcetName) {
        this.projcetName = projcetName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserID() {
        return createUserID;
    }

    public void setCreateUserID(String createUserID) {
        this.createUserID = createUserID;
    }

    public int getProjectCount() {
        return projectCount;
    }

    public void setProjectCount(int projectCount) {
        this.projectCount = projectCount;
    }

    public boolean isEnableDownload() {
        return enableDownload;
    }

    public void setEnableDownload(boolean enableDownload) {
        this.enableDownload = enableDownload;
    }

    public boolean isEnableUpload() {
        return enableUpload;
    }

    public void setEnableUpload(boolean enableUpload) {
        this.enableUpload = enableUpload;
    }
}
