/*
 * Keeps name/type/value variables from a JSON array file in the config directory, held both as a
 * list and as an index by name. The single instance starts loading on a pool thread when it is
 * constructed, and the load replaces both collections, so reads before it finishes see empty ones.
 * Lookups go through the map and saving serialises the list. Only setValue writes to disk; remove
 * and addVariable change memory only until save is called.
 */
package com.calvira.dradavo.cache;

import android.os.AsyncTask;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.env.EnvironmentVariableStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环境变量管理类
 */
public class EnvironmentVariables implements EnvironmentVariableStore {
    /**
     * Created when the class loads. The constructor starts loading, so the fields hold empty
     * collections until the pool thread has run.
     */
    private static EnvironmentVariables instance = new EnvironmentVariables();

    private EnvironmentVariables() {
        loadAsync();
    }

    /**
     * Both collections are replaced as whole objects by loadAsync, and volatile makes the new
     * references visible to other threads.
     */
    private volatile ArrayList<EnvironmentVariable> variables = new ArrayList<>();
    private volatile HashMap<String, EnvironmentVariable> variablesByName = new HashMap<>();

    public static EnvironmentVariables getInstance() {
        return instance;
    }

    /**
     * Returns an empty list when the file is absent or unreadable; an entry missing name, type or
     * value is printed and skipped, and the rest still load.
     */
    private ArrayList<EnvironmentVariable> loadFromFile() {
        ArrayList<EnvironmentVariable> result = new ArrayList<>();
        File file = new File(AppSettings.getInstance().getConfigDir(), "environment_variables.json");
        if (!file.exists()) {
            return result;
        }
        JSONArray values = FileUtils2.readJsonArray(file);
        if (null != values) {
            int count = values.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject value = values.getJSONObject(i);
                    String name = value.getString("name");
                    int type = value.getInt("type");
                    String val = value.getString("value");
                    result.add(new EnvironmentVariable(type, name, val));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public boolean save() {
        JSONArray values = new JSONArray();
        for (EnvironmentVariable item : variables) {
            values.put(item.toJson());
        }
        return FileUtils2.writeString(values.toString(), new File(AppSettings.getInstance().getConfigDir()),
                "environment_variables.json");
    }

    public void loadAsync() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                variables = loadFromFile();
                // Calling loadAsync again replaces both collections, dropping any in-memory
                // changes that were not saved.
                variablesByName = buildMap(variables);
            }
        });
    }

    public String getValue(String variableName) {
        if (variablesByName.containsKey(variableName)) {
            EnvironmentVariable variable = variablesByName.get(variableName);
            return variable.getValue();
        }
        // A missing name yields an empty string, not null; use containsVariable to tell an absent
        // variable from an empty one.
        return "";
    }

    /**
     * With duplicate names the later entry wins in the map while the list keeps both, so save
     * writes both back.
     */
    private HashMap<String, EnvironmentVariable> buildMap(List<EnvironmentVariable> variables) {
        HashMap<String, EnvironmentVariable> ret = new HashMap<>();
        for (EnvironmentVariable ev : variables) {
            ret.put(ev.getName(), ev);
        }
        return ret;
    }

    public void remove(String name) {
        if (variablesByName.containsKey(name)) {
            EnvironmentVariable variable = variablesByName.remove(name);
            variables.remove(variable);
        }
    }

    public ArrayList<EnvironmentVariable> getVariables() {
        // Returns the live list, so changes made by the caller affect what save writes.
        return variables;
    }

    public boolean containsVariable(String variableName) {
        return variablesByName.containsKey(variableName);
    }

    public boolean setValue(String name, String value) {
        if (variablesByName.containsKey(name)) {
            variablesByName.get(name).setValue(value);
            // Returns the result of save, so false can mean either an unknown name or a failed
            // write.
            return save();
        }
        return false;
    }

    /**
     * 添加变量
     */
    public void addVariable(EnvironmentVariable variable) {
        variables.add(variable);
        this.variablesByName.put(variable.getName(), variable);
    }
}
