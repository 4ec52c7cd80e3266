/*
 * Serves dictionaries from a map supplied through setDicts, keyed by uppercase name. findDict and
 * canHandle both look in that map, while the narrowed results that loadAndCache builds go to the
 * inherited cache.
 */
package com.lorvetec.common.dict.source;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

import java.util.HashMap;

public class MemoryDictSource extends DictSourceCache {

    private HashMap<String, DictData> dicts = new HashMap<>();

    public MemoryDictSource(String name) {
        super(name);
    }

    /**
     * The map is used as given, so its keys must already be uppercase to be found by findDict and
     * canHandle.
     */
    public void setDicts(HashMap<String, DictData> dicts) {
        this.dicts = dicts;
    }

    @Override
    public DictData findDict(String dictKey) {
        if (TextUtils.isEmpty(dictKey)) return null;
        return this.dicts.get(dictKey.toUpperCase());
    }

    @Override
    public boolean canHandle(FormCell cell, FormModel form) {
        String dict = cell.resolveDictionaryKey();
        if (TextUtils.isEmpty(dict)) {
            return false;
        }
        return this.dicts.containsKey(dict.toUpperCase());
    }
}
