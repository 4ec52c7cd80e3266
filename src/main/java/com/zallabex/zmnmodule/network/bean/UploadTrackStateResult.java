package com.zallabex.zmnmodule.network.bean;

/**
 * Reply of the track upload calls (uploadTrackState, uploadTrackFile); code "1000" is success.
 */
public class UploadTrackStateResult {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
