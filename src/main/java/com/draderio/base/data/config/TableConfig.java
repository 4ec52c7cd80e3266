package com.draderio.base.data.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's settings, the JSON of its FL_SYS_TABLE.S_CONFIG: lock state, menus and tools of its
 * form, list fields, child tables, photo storage, security level, and the numbering rules
 * (numberConfig, keyConfig) that are settings of the same shape. A missing key gives its default.
 */
public class TableConfig {

    private final JSONObject json;

    public TableConfig(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public static TableConfig parse(String text) {
        try {
            return new TableConfig(text == null || text.trim().isEmpty() ? null : new JSONObject(text));
        } catch (org.json.JSONException e) {
            return new TableConfig(null);
        }
    }

    private List<String> names(String key) {
        List<String> names = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.optString(i));
        }
        return names;
    }

    /** The layer's own settings (fields, photos, watermark), kept in this JSON under "layer". */
    public JSONObject getLayerSettings() {
        JSONObject layer = json.optJSONObject("layer");
        if (layer == null) {
            layer = new JSONObject();
            try {
                json.put("layer", layer);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return layer;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public boolean isEmpty() {
        return json.length() == 0;
    }

    /** A numbering rule applies only when it is set and not switched off. */
    public boolean isDisabled() {
        return isEmpty() || json.optBoolean("disabled", false);
    }

    public String getName() {
        return json.optString("name");
    }

    public String getLockState() {
        return json.optString("lockState", "0");
    }

    public String getLocked() {
        return getLockState();
    }

    public String getLockFlag() {
        return getLockState();
    }

    public String getChildTableFlag() {
        return json.optString("childTableFlag");
    }

    public String getChildMode() {
        return json.optString("childMode", "0");
    }

    public List<String> getMenuNames() {
        return names("menuNames");
    }

    public List<String> getToolNames() {
        return names("toolNames");
    }

    public String getFieldOrder() {
        return json.optString("fieldOrder");
    }

    public String getListFields() {
        return json.optString("listFields");
    }

    public String getListFieldNames() {
        return getListFields();
    }

    public boolean isDbPhotoType() {
        return json.optBoolean("dbPhotoType", false);
    }

    public String getSecurityLevel() {
        return json.optString("securityLevel", "0");
    }

    public TableConfig getNumberConfig() {
        return new TableConfig(json.optJSONObject("numberConfig"));
    }

    public TableConfig getKeyConfig() {
        return new TableConfig(json.optJSONObject("keyConfig"));
    }

    public String getNumberField() {
        return json.optString("numberField");
    }

    public String getGroupField() {
        return json.optString("groupField");
    }

    public String getMaxKeyField() {
        return json.optString("maxKeyField");
    }

    public String getPartitionField() {
        return json.optString("partitionField");
    }

    /** The fields a new record copies from the record of the highest number (number settings, "copyFields"). */
    public List<String> getCopyFields() {
        return names("copyFields");
    }

    /** The fields a new record copies from the record of the highest key (key settings, "keepFields"). */
    public List<String> getKeepFields() {
        return names("keepFields");
    }

    /** The fields the query condition page lists, comma-joined; empty lists them all. */
    public void setFieldOrder(String fieldNames) {
        try {
            json.put("fieldOrder", fieldNames);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The code fields of a dictionary table ("dictionaryCodes"); a table that names one is a dictionary table. */
    public String[] getDictionaryCodes() {
        return names("dictionaryCodes").toArray(new String[0]);
    }

    /** The name fields of a dictionary table ("dictionaryNames"). */
    public String[] getDictionaryNames() {
        return names("dictionaryNames").toArray(new String[0]);
    }
}
