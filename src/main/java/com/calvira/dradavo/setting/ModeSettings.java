package com.calvira.dradavo.setting;

import com.calvira.dradavo.mode.ModeHolder;

/**
 * How the offline map screens get district data: 1 from the local database, 2 from the district
 * service. It is the offline_get_district_data_version of app_settings.conf.
 */
public class ModeSettings {
    private static final ModeSettings instance = new ModeSettings();

    public static ModeSettings getInstance() {
        return instance;
    }

    public int getMode() {
        return ModeHolder.getInstance().getOfflineDistrictVersion();
    }
}
