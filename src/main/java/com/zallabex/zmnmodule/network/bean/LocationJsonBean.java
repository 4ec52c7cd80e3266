package com.zallabex.zmnmodule.network.bean;

import java.util.List;

/**
 * Track read from a patrol card, written as JSON for the track file upload.
 */
public class LocationJsonBean {
    private String userId;
    private String uploadUserId;
    private String deviceId;
    private String uploadTime;
    private List<List<String>> trackPoints;

    public LocationJsonBean(String userId, String uploadUserId, String deviceId, String uploadTime) {
        this.userId = userId;
        this.uploadUserId = uploadUserId;
        this.deviceId = deviceId;
        this.uploadTime = uploadTime;
    }

    public void setTrackPoints(List<List<String>> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
