package cn.dradavo.mapzone.fragment.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The FormPlugin of each table, by table name; a table without one gets the form's default
 * behaviour.
 */
public class FormPluginRegistry {
    private static final FormPluginRegistry instance = new FormPluginRegistry();
    private final Map<String, FormPlugin> plugins = new HashMap<>();

    public static FormPluginRegistry getInstance() {
        return instance;
    }

    public FormPlugin getPlugin(String tableName) {
        return tableName == null ? null : plugins.get(tableName);
    }
}
