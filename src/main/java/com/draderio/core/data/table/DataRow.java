package com.draderio.core.data.table;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A row of values by field name, in the order they were set (the JSON keeps that order), with the
 * geometry when the table has one. Names are matched ignoring case; getValue gives "" for a field
 * the row does not hold.
 */
public class DataRow {

    public static final String PRIMARY_KEY = "pk_uid";

    private final JSONObject json = new JSONObject();
    private Object geometry;

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    protected String keyOf(String field) {
        for (String name : names()) {
            if (name.equalsIgnoreCase(field)) {
                return name;
            }
        }
        return null;
    }

    public void setValue(String field, String value) {
        String key = keyOf(field);
        try {
            json.put(key == null ? field : key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getValue(String field) {
        String key = keyOf(field);
        if (key == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key);
    }

    public String getValue(int index) {
        return getValue(names().get(index));
    }

    public String getDisplayValue(String field) {
        return getValue(field);
    }

    public int getFieldCount() {
        return json.length();
    }

    public String getFieldName(int index) {
        return names().get(index);
    }

    /** The record's pk_uid, "" when it has none yet. */
    public String getId() {
        return getValue(PRIMARY_KEY);
    }

    public JSONObject getJson() {
        return json;
    }

    public Object getGeometry() {
        return geometry;
    }

    public void setGeometry(Object geometry) {
        this.geometry = geometry;
    }
}
