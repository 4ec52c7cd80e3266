/*
 * Builds a table config from JSON. The base config reads its part first, then each entry of the
 * "fields" array becomes one Field, kept in array order.
 */
package com.lorvetec.common.table.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table that lists its rows' fields, one column a field.
 */
public class ExcelFieldConfig extends ExcelConfig {
    private final List<Field> fields = new ArrayList<>();

    public ExcelFieldConfig(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("fields");
        // A missing "fields" array leaves the list empty. getFields hands out this same list.
        for (int i = 0; array != null && i < array.length(); i++) {
            fields.add(new Field(array.optJSONObject(i)));
        }
    }

    public List<Field> getFields() {
        return fields;
    }
}
