package com.lorvetec.common.table.config;

import org.json.JSONObject;

/**
 * A table's settings: its id, title and type (1 a tally by index and code, 2 and 3 a list of
 * fields).
 */
public class ExcelConfig {

    /**
     * A column's field and the dictionary of its codes.
     */
    public static class Field {
        private final String fieldName;
        private final String title;
        private final String dictCode;

        public Field(JSONObject json) {
            fieldName = json.optString("field");
            title = json.optString("title", fieldName);
            dictCode = json.optString("dict", "");
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getTitle() {
            return title;
        }

        public String getDictCode() {
            return dictCode;
        }
    }

    private final String id;
    private final String title;
    private final int type;

    public ExcelConfig(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title", id);
        type = json.optInt("type", 2);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
