/*
 * Keeps one shared map of table settings by id. init fills it from a JSON array in a file or in
 * the bundled asset, and getConfig reads from it.
 */
package com.lorvetec.common.table.config;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The tables' settings, read from a JSON array (the asset excel/excel_config.json unless a path is
 * given), by id.
 */
public class ExcelConfigRegistry {
    public static final String DEFAULT_ASSET = "excel/excel_config.json";
    private static final ExcelConfigRegistry instance = new ExcelConfigRegistry();
    private final HashMap<String, ExcelConfig> configs = new HashMap<>();

    public static ExcelConfigRegistry getInstance() {
        return instance;
    }

    /**
     * @param path a file with the settings, or null for the bundled ones
     */
    public boolean init(Context context, String path) {
        // A null or empty path reads the bundled asset; any other path is opened as a file.
        try (InputStream in = TextUtils.isEmpty(path) ? context.getAssets().open(DEFAULT_ASSET)
                : new java.io.FileInputStream(path)) {
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            load(new JSONArray(new String(data, "UTF-8")));
            return true;
        } catch (Exception e) {
            // Any failure, from a missing file to malformed JSON, is printed and reported as
            // false; entries already in the map stay.
            e.printStackTrace();
            return false;
        }
    }

    public void load(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            // Type 1 makes a tally setting; any other type makes a field-list setting, as does a
            // missing one, which defaults to 2.
            ExcelConfig config = json.optInt("type", 2) == 1 ? new ExcelSelectConfig(json) : new ExcelFieldConfig(json);
            // Entries are added to what is already there: a later entry with the same id replaces
            // the earlier one, and nothing is cleared between loads.
            configs.put(config.getId(), config);
        }
    }

    public ExcelConfig getConfig(String id) {
        // A null id gives null without a lookup.
        return id == null ? null : configs.get(id);
    }
}
