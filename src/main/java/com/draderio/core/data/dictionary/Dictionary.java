/*
 * Loads the code list of a single dictionary domain from the project's dictionary table through
 * ConfigManager's provider, once per instance, and looks codes up in it by linear search.
 */
package com.draderio.core.data.dictionary;

import android.text.TextUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.mapzone.data.provider.DataProvider;

import java.util.ArrayList;

/**
 * The codes of one domain of the project's dictionary table (FL_SYS_BACKUPDICTS), read when first
 * asked for; filter narrows them with more SQL on that table (such as "I_JB=2").
 */
public class Dictionary {

    public static final String TABLE = "FL_SYS_BACKUPDICTS";

    private final String domainName;
    private final String filter;
    private ArrayList<DictionaryItem> items;

    public Dictionary(String domainName) {
        this(domainName, "");
    }

    public Dictionary(String domainName, String filter) {
        this.domainName = domainName;
        this.filter = filter;
    }

    public String getDomainName() {
        return domainName;
    }

    public ArrayList<DictionaryItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            // Without a provider the list stays empty and is kept, so this instance never queries
            // later.
            DataProvider provider = ConfigManager.getInstance().getDataProvider();
            // The domain is bound as a parameter, while filter is pasted into the SQL in
            // parentheses; ordering by C_CODE fixes the order of the items.
            QueryResult result = provider == null ? null : provider.query("SELECT C_CODE,C_NAME,C_PARENTCODE FROM " + TABLE
                    + " WHERE C_DOMAINNAME=?" + (TextUtils.isEmpty(filter) ? "" : " AND (" + filter + ")")
                    + " ORDER BY C_CODE", new String[]{domainName});
            if (result != null) {
                for (CheckErrorRecord row : result.getRecords()) {
                    // Indices 0 to 2 follow the SELECT's column order: code, name, parent code.
                    items.add(new DictionaryItem(row.getStringAt(0), row.getStringAt(1), row.getStringAt(2)));
                }
            }
        }
        return items;
    }

    public DictionaryItem getItem(String code) {
        for (DictionaryItem item : getItems()) {
            // Items with a null code never match, and a code that is not found gives null.
            if (item.code != null && item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public DictionaryItem findItem(String code) {
        return getItem(code);
    }
}
