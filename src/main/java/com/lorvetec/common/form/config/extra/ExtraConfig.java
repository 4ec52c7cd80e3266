package com.lorvetec.common.form.config.extra;

import org.json.JSONObject;

/**
 * A form definition's extra settings, kept as they were given.
 */
public class ExtraConfig {
    private JSONObject json;

    public ExtraConfig(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
