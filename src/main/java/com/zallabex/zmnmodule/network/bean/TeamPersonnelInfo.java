package com.zallabex.zmnmodule.network.bean;

import java.io.Serializable;

/**
 * A team member bound to a patrol card, handed between the card screens as an intent extra.
 */
public class TeamPersonnelInfo implements Serializable {
    private String userId;
    private String userName;
    private String userTel;
    private String orgId;
    private String orgName;

    public TeamPersonnelInfo(String userId, String userName, String userTel, String orgId, String orgName) {
        this.userId = userId;
        this.userName = userName;
        this.userTel = userTel;
        this.orgId = orgId;
        this.orgName = orgName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrgName() {
        return orgName;
    }
}
