// Stand-in for the chat SDK's (com.hyphenate) options: kept as set.
package com.hyphenate.chat;

public class EMOptions {
    private String appKey = "";
    /**
     * Only the app key is ever read back; the other flags change nothing.
     */
    private boolean acceptInvitationAlways = true, requireAck, requireDeliveryAck, fpaEnable;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setFpaEnable(boolean value) {
        fpaEnable = value;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
