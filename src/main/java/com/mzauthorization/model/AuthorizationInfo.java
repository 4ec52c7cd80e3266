package com.mzauthorization.model;

import org.json.JSONObject;

/**
 * A device's identifying info (id, maker, model, Android id) as a JSON object.
 */
public class AuthorizationInfo {
    private final JSONObject data;

    public AuthorizationInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public String getId() {
        return data.optString("id");
    }
}
