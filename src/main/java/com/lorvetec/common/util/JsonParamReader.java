/*
 * Wraps a JSON object, or an empty one when given null, and resolves each requested name to a
 * stored key. The exact name is used when present, otherwise the first key that equals it ignoring
 * case. Each getter reads that key with the org.json opt methods, so a missing or unconvertible
 * value gives the default.
 */
package com.lorvetec.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON object's values by name, ignoring the case of the name; a missing value gives the
 * default.
 */
public class JsonParamReader {
    private final JSONObject json;

    public JsonParamReader(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public JsonParamReader(String text) throws JSONException {
        this(new JSONObject(text));
    }

    /**
     * The exact lookup runs first so the common case needs no scan. With keys like "Name" and
     * "NAME", the one the key iteration reaches first is used. No match gives null.
     */
    private String keyOf(String name) {
        if (json.has(name)) {
            return name;
        }
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String defaultValue) {
        String key = keyOf(name);
        // A key holding JSON null also gives the default.
        if (key == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        String key = keyOf(name);
        return key == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public JSONArray getJSONArray(String name) {
        String key = keyOf(name);
        JSONArray back = key == null ? null : json.optJSONArray(key);
        // Unlike getJSONObject, which returns null, this never returns null: a missing or
        // non-array value gives a new empty array.
        return back == null ? new JSONArray() : back;
    }

    public JSONObject getJSONObject(String name) {
        String key = keyOf(name);
        return key == null ? null : json.optJSONObject(key);
    }
}
