/*
 * Wraps a JSONObject for case-insensitive reads that never throw. setJson copies every top-level
 * key in lower case, and each getter lower-cases the requested name, so "Name" and "NAME" find the
 * same value. Getters convert between numbers and strings where they can and otherwise return the
 * default; JSON errors are printed and swallowed. A null or unparsable source becomes the shared
 * EMPTY object, which isEmpty detects by identity.
 */
package com.calvira.dradavo.cache;

import android.text.TextUtils;

import com.calvira.dradavo.common.NumberParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {
    private JSONObject json;
    /**
     * Shared sentinel for absent data; isEmpty compares against this reference, so a wrapper built
     * from "{}" is not empty.
     */
    private static final JSONObject EMPTY = new JSONObject();

    public JsonWrapper() {
        json = new JSONObject();
    }

    public String getString(String name, String defaultValue) {
      	if (null == name) {
            return defaultValue;
        }
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                if (val instanceof Integer) {
                	defaultValue = Integer.toString((Integer)val);
                }
                else if (val instanceof Number) {
                	defaultValue = Integer.toString(((Number) val).intValue());
                }
                else if (val instanceof String) {
                	defaultValue = (String)val;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }
    
    /**
     * Returns 0 when the key is missing or its value cannot be converted.
     */
    public int getInt(String name) {
    	return getInt(name, 0);
    }
    
    public JSONArray getJsonArray(String name) {
        if (null == name) {
            return null;
        }
        // Stays null when the key is missing or holds something other than an array.
        JSONArray result = null;
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                if (val instanceof JSONArray) {
                    result = (JSONArray)val;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public JsonWrapper getObject(String name) {
        // A null from getJsonObject becomes a wrapper over EMPTY, so isEmpty reports a missing or
        // non-object key; nested keys are lower-cased by the new wrapper.
        JSONObject obj = getJsonObject(name);
        return new JsonWrapper(obj);
    }

    public List<JsonWrapper> getObjectList(String name) {
        List<JsonWrapper> result = new ArrayList<>();
        if (TextUtils.isEmpty(name)) {
            return result;
        }
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    int count = arr.length();
                    for (int i = 0; i < count; i++) {
                        // getJSONObject throws on a non-object element, which ends the loop;
                        // wrappers already added are still returned, e.g. [{..},5,{..}] yields
                        // one.
                        JSONObject obj = arr.getJSONObject(i);
                        result.add(new JsonWrapper(obj));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public JSONObject getJsonObject(String name) {
        if (null == name) {
            return null;
        }
        JSONObject result = null;
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                // A string value yields a new empty object instead of null; other non-object
                // values give null.
                if (val instanceof String) {
                    result = new JSONObject();
                }
                else if (val instanceof JSONObject) {
                    result = (JSONObject)val;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getString(String name) {
        return getString(name, "");
    }

    public boolean hasKey(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return json.has(name.toLowerCase());
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public JsonWrapper(String json) {
        // Empty text or invalid JSON leaves data null, which setJson maps to EMPTY.
        JSONObject data = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setJson(data);
    }

    public JsonWrapper(JSONObject json) {
        setJson(json);
    }
    
    public int getInt(String name, int defaultValue) {
    	if (null == name) {
            return defaultValue;
        }
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                if (val instanceof Integer) {
                	defaultValue = (Integer)val;
                }
                else if (val instanceof Number) {
                    defaultValue = ((Number)val).intValue();
                }
                else if (val instanceof String) {
                	// A string value is handed to NumberParser, and its result replaces the
                	// default.
                	defaultValue = NumberParser.parseIntOrZero((String)val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }
    
    public boolean getBoolean(String name) {
    	return getBoolean(name, false);
    }
    
    public boolean getBoolean(String name, boolean defaultValue) {
    	// A null name returns false even when defaultValue is true.
    	if (null == name) {
            return false;
        }
        name = name.toLowerCase();
        if (json.has(name)) {
            try {
                Object val = json.get(name);
                if (val instanceof Boolean) {
                    defaultValue = (Boolean)val;
                }
                else if (val instanceof String) {
                    // Only "true" or "false" in any letter case are accepted; any other text keeps
                    // the default.
                    String strVal = (String)val;
                	if ("true".equalsIgnoreCase(strVal)) {
                		defaultValue = true;
                	}
                	else if ("false".equalsIgnoreCase(strVal)) {
                		defaultValue = false;
                	}
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public void setJson(JSONObject json) {
        if (null == json) {
            this.json = EMPTY;
            return;
        }
        // Copies into a new object so the caller's object keeps its original keys; if two keys
        // differ only in case, the one iterated last wins.
        JSONObject target = new JSONObject();
        boolean error = false;
        try {
            Iterator<?> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = json.get(key);
                target.put(key.toLowerCase(), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }
        // On a failed copy the original object is kept as is, so its mixed-case keys may not match
        // the lower-cased lookups.
        if (error) {
            this.json = json;
        }
        else {
            this.json = target;
        }
    }

    public boolean isEmpty() {
        return json == EMPTY;
    }
}
