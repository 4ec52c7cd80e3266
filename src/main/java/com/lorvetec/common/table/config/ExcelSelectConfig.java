package com.lorvetec.common.table.config;

import org.json.JSONObject;

/**
 * A tally: rows by the index field's class, columns by the code field's code, each cell the
 * number of records of both.
 */
public class ExcelSelectConfig extends ExcelConfig {
    private final Field indexField;
    private final Field codeField;

    public ExcelSelectConfig(JSONObject json) {
        super(json);
        indexField = new Field(json.optJSONObject("index_field"));
        codeField = new Field(json.optJSONObject("code_field"));
    }

    public Field getIndexField() {
        return indexField;
    }

    public Field getCodeField() {
        return codeField;
    }
}
