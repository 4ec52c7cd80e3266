/*
 * Keeps a set of chosen table names, restored from and written to shared preferences under the
 * project name. A null set means nothing has been chosen yet, so every table passes until addTable
 * or removeTable first fills the set with all configured tables.
 */
package com.draderio.core.data.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tables a query searches, chosen by name and kept per project. Until a choice is made or
 * saved, every table is searched.
 */
public class QueryLayerSelector {

    private static final String PREFERENCES = "query_layers";

    private final Context context;
    private Set<String> tables;

    public QueryLayerSelector(Context context, String projectName) {
        this.context = context;
        String saved = context == null ? null
                : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(projectName, null);
        // A saved empty string gives an empty set, which selects no table. No saved value, or no
        // context, leaves the set null.
        if (saved != null) {
            tables = new LinkedHashSet<>(saved.isEmpty() ? Arrays.<String>asList() : Arrays.asList(saved.split(",")));
        }
    }

    private Set<String> chosen() {
        // The set is filled lazily with every table from ConfigManager, so the first removeTable
        // leaves every table but that one.
        if (tables == null) {
            tables = new LinkedHashSet<>();
            for (TableInfo table : ConfigManager.getInstance().getTables(false)) {
                tables.add(table.getTableName());
            }
        }
        return tables;
    }

    public boolean isSelected(TableInfo table) {
        return tables == null || chosen().contains(table.getTableName());
    }

    public boolean isQueryable(TableInfo table) {
        return isSelected(table);
    }

    public void addTable(String tableName) {
        chosen().add(tableName);
    }

    public void removeTable(String tableName) {
        chosen().remove(tableName);
    }

    public void save(String projectName) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            // Saving before any choice writes every configured table name, joined with commas.
            editor.putString(projectName, TextUtils.join(",", chosen())).apply();
        }
    }
}
