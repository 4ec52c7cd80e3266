package com.mzauthorization.info;

import com.mzauthorization.model.AuthorizationInfo;

import org.json.JSONObject;

/**
 * A device's info, local or as saved in the .uid file.
 */
public class DeviceInfo extends AuthorizationInfo {
    public DeviceInfo(JSONObject data) {
        super(data);
    }
}
