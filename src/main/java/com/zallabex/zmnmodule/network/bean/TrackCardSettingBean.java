package com.zallabex.zmnmodule.network.bean;

/**
 * Patrol card settings of the team, as getSettings answers them.
 */
public class TrackCardSettingBean {
    private String workType;

    public String getWorkType() {
        return workType;
    }
}
