// Stand-in for the call kit's (com.hyphenate.easecallkit) settings: kept as set.
package com.hyphenate.easecallkit.base;

import java.util.HashMap;
import java.util.Map;

public class EaseCallKitConfig {
    private long callTimeOut = 30 * 1000L;
    private String agoraAppId, defaultHeadImage, ringFile;
    private boolean enableRTCToken;
    private final Map<String, String> userInfo = new HashMap<>();

    public void setCallTimeOut(long callTimeOut) {
        this.callTimeOut = callTimeOut;
    }

    public void setAgoraAppId(String agoraAppId) {
        this.agoraAppId = agoraAppId;
    }

    public void setEnableRTCToken(boolean enableRTCToken) {
        this.enableRTCToken = enableRTCToken;
    }

    public void setDefaultHeadImage(String defaultHeadImage) {
        this.defaultHeadImage = defaultHeadImage;
    }

    public void setRingFile(String ringFile) {
        this.ringFile = ringFile;
    }

    /** The nickname shown for a user in calls; null shows the user id. */
    public void setUserInfo(String userId, String nickName) {
        userInfo.put(userId, nickName);
    }
}
