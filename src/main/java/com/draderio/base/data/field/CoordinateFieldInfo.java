/*
 * Reads and writes the names of the fields a point's x, y and z go to, stored under the keys "x",
 * "y" and "z" of the JSON object passed in. The object is kept as given, so a setter changes that
 * same object, and the getters see the change.
 */
package com.draderio.base.data.field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields a point's x, y and z are written to.
 */
public class CoordinateFieldInfo {

    private final JSONObject json;

    public CoordinateFieldInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * JSONObject.put declares the checked JSONException, so it is rethrown unchecked and the
     * setters need no throws clause.
     */
    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing key reads as an empty string, never null.
     */
    public String getXFieldName() {
        return json.optString("x");
    }

    public String getYFieldName() {
        return json.optString("y");
    }

    public String getZFieldName() {
        return json.optString("z");
    }

    public String getXField() {
        return getXFieldName();
    }

    public String getYField() {
        return getYFieldName();
    }

    public String getZField() {
        return getZFieldName();
    }

    public void setXFieldName(String name) {
        put("x", name);
    }

    public void setYFieldName(String name) {
        put("y", name);
    }

    public void setZFieldName(String name) {
        put("z", name);
    }
}
