/*
 * Holds the settings of one upload session: the attachment directory, upload URL, project id and
 * user name are fixed at construction, while the token can be replaced through setToken. Mode and
 * session type start at 0 until their setters are called.
 */
package com.tornelor;

/**
 * 一次附件/数据上传会话：附件目录、上传地址、工程号、用户与 token
 */
public class SyncSession {
    private String attachmentDir;
    private String url;
    private String projectId;
    private String userName;
    private String token;
    private int mode;
    private int sessionType;

    public SyncSession(String attachmentDir, String url, String projectId, String userName, String token) {
        this.attachmentDir = attachmentDir;
        this.url = url;
        this.projectId = projectId;
        this.userName = userName;
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getToken() {
        return token;
    }

    /**
     * The token is the only constructor value that can change after the session is built.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }
}
