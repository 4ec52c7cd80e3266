/*
 * Wraps a JSON object that holds one computed-value setting: the target field, its unit, rounding
 * case and code. It is read through optString and written in place.
 */
package com.draderio.base.data.field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field a computed value (area or length) is written to, with its unit, rounding case and code.
 */
public class FieldSetting {

    private final JSONObject json;

    public FieldSetting(JSONObject json) {
        this.json = json;
    }

    private void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A setting counts only when a field name is stored. A missing "fieldName" reads as an empty
     * string, so an empty object is invalid.
     */
    public boolean isValid() {
        return !getFieldName().isEmpty();
    }

    public String getFieldName() {
        return json.optString("fieldName");
    }

    public void setFieldName(String fieldName) {
        put("fieldName", fieldName);
    }

    /**
     * A missing unit, case or code reads as an empty string.
     */
    public String getUnit() {
        return json.optString("unit");
    }

    public String getCountCase() {
        return json.optString("countCase");
    }

    public String getCaseCode() {
        return json.optString("caseCode");
    }
}
