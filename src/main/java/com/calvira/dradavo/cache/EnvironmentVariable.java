/*
 * Holds one variable's type code, name and value; only the value can change after construction,
 * and toJson writes all three under the keys name, type and value.
 */
package com.calvira.dradavo.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named environment variable: its value type, name and value, stored as a JSON object.
 */
public class EnvironmentVariable {
    private int type;
    private String name;
    private String value;

    public EnvironmentVariable(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A JSONException while putting is printed and the object is still returned, holding whatever
     * keys were put before it, so callers never get null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            json.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
