package com.zallabex.zmnmodule.network.bean;

/**
 * Patrol card settings of the team, as getSettings answers them.
 */
public class TrackCardSettingBean {
    private int workType;

    public int getWorkType() {
        return workType;
    }
}
