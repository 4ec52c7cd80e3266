package com.mzauthorization;

import android.content.Context;

import com.mzauthorization.info.DeviceInfo;

/**
 * The device id: the one saved in the UID file once loaded, else this device's own info.
 */
public class DeviceIdentifier extends AuthorizationInfoProvider {
    private DeviceInfo saved;

    public DeviceIdentifier(Context context) {
        super(context);
    }

    public void load() {
        saved = getSavedInfo();
    }

    /** The saved id, empty when no UID file was loaded. */
    public String getDeviceId() {
        return saved == null ? null : saved.getId();
    }

    public DeviceInfo getDeviceInfo() {
        return getLocalInfo();
    }
}
