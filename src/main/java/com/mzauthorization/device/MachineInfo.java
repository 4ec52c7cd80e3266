package com.mzauthorization.device;

import com.mzauthorization.info.DeviceInfo;

import org.json.JSONObject;

/**
 * A device's info under the name the activation screen reads it by.
 */
public class MachineInfo extends DeviceInfo {
    public MachineInfo(JSONObject data) {
        super(data);
    }

    public JSONObject getInfo() {
        return getData();
    }
}
