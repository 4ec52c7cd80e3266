/*
 * Lists the dictionary domains of the open project once and caches that list until reload clears
 * it; the next getDictionaries call then reads the table again.
 */
package com.draderio.core.data.dictionary;

import com.draderio.base.data.dict.Dictionary2;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.QueryResult;
import com.draderio.mapzone.data.provider.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The dictionaries of the open project, one a domain name of its dictionary table.
 */
public class DictionaryManager {

    private final DataProvider provider;
    private List<Dictionary2> dictionaries;

    public DictionaryManager(DataProvider provider) {
        this.provider = provider;
    }

    public void reload() {
        dictionaries = null;
    }

    public List<Dictionary2> getDictionaries() {
        if (dictionaries == null) {
            dictionaries = new ArrayList<>();
            // No provider or no dictionary table yields an empty, cached list instead of a failed
            // query.
            QueryResult result = provider == null || !provider.tableExists(Dictionary.TABLE) ? null
                    : provider.query("SELECT DISTINCT C_DOMAINNAME FROM " + Dictionary.TABLE + " ORDER BY C_DOMAINNAME");
            if (result != null) {
                for (CheckErrorRecord row : result.getRecords()) {
                    // DISTINCT gives one entry for each domain name, in name order.
                    dictionaries.add(new Dictionary2(row.getStringAt(0)));
                }
            }
        }
        return dictionaries;
    }
}
