package com.zallabex.zmnmodule.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An event template as the server sends it (v2/getBusinessJson.do): its key, name, icon, colour,
 * the history view that the timeline shows, and the form definition ("editview") that
 * BusinessCheckManager hands in as text.
 */
public class BusinessStruct {
    private String key;
    private String name;
    private String icon;
    private String color;
    private Historyview historyview;
    private transient String editview;
    private transient HashMap<String, String> structMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public Historyview getHistoryview() {
        return historyview;
    }

    public String getEditview() {
        return editview;
    }

    public void setEditview(String editview) {
        this.editview = editview;
        this.structMap = null;
    }

    /**
     * Field name to label, read from the form definition: every object in it that holds a "name"
     * and an "alias" (or "label") gives one entry.
     */
    public HashMap<String, String> getStructMap() {
        if (structMap == null) {
            structMap = new HashMap<>();
            if (editview != null) {
                try {
                    collect(new JSONObject(editview));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return structMap;
    }

    private void collect(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            String label = object.optString("alias", object.optString("label", ""));
            if (object.has("name") && !label.isEmpty()) {
                structMap.put(object.optString("name"), label);
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                collect(object.opt(keys.next()));
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collect(array.opt(i));
            }
        }
    }

    public static class Historyview {
        private String item;

        public String getItem() {
            return item;
        }
    }
}
