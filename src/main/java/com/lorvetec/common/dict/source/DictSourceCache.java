/*
 * Implements DictSource on a map from uppercased dictionary name to DictData. load first looks up
 * the cell's cache key. On a miss, loadAndCache asks findDict for the base dictionary, narrows it
 * and stores it, so the next load can hit the cache. Here findDict always returns null, so
 * loadAndCache reports an error unless a subclass such as MemoryDictSource overrides it.
 */
package com.lorvetec.common.dict.source;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

import java.util.HashMap;
import java.util.Map;

public class DictSourceCache implements DictSource {
    private String name;
    /**
     * This value also sizes the map at construction, so a later setCapacity only changes the
     * eviction limit.
     */
    private int capacity = 10240;
    private HashMap<String, DictData> cache;

    public DictSourceCache(String name) {
        this.name = name;
        this.cache = new HashMap<>(capacity);
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Keys are uppercased on both put and get, so lookups ignore case.
     */
    public DictData getDict(String code) {
        if (!TextUtils.isEmpty(code)) {
            return this.cache.get(code.toUpperCase());
        }
        return null;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean canHandle(FormCell cell, FormModel form) {
        String dict = cell.resolveDictionaryKey();
        if (TextUtils.isEmpty(dict)) {
            return false;
        }
        return this.cache.containsKey(dict.toUpperCase());
    }

    /**
     * Example: key "AREA" on a cell whose parent field holds "11" gives "AREA11". An unlinked cell
     * gives just "AREA".
     */
    public String buildCacheKey(FormCell cell, FormModel form) {
        String key = cell.resolveDictionaryKey();
        if (cell.hasLinkedCell()) {
            key += (null == form ? "" : form.getValue(cell.getParentField()));
        }
        return key;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void cacheDict(DictData dict) {
        if (null != dict) {
            String dictName = dict.getName();
            if (!TextUtils.isEmpty(dictName)) {
                // While the map holds more than capacity entries, removes whichever entry its
                // iterator returns first; for a HashMap that is not necessarily the oldest.
                while (this.cache.size() > this.capacity) {
                    Map.Entry<String, DictData> firstCacheEntry = this.cache.entrySet().iterator().next();
                    if (null != firstCacheEntry) {
                        this.cache.remove(firstCacheEntry.getKey());
                    }
                }
                this.cache.put(dictName.toUpperCase(), dict);
            }
        }
    }

    public DictData findDict(String dictKey) {
        return null;
    }

    public void loadAndCache(FormCell cell, FormModel form, ResultCallback<DictData> callback) {
        DictData dict = findDict(cell.resolveDictionaryKey());
        if (dict == null) {
            callback.onError("未获取到字典。");
            return;
        }
        // A linked cell gets only the entries under the parent's value, renamed and cached under
        // the combined key. An unlinked cell gets the leaf entries from buildFiltered, cached
        // under the dictionary's own name.
        if (cell.hasLinkedCell()) {
            String filter = (cell.hasLinkedCell() && null != form ? form.getValue(cell.getParentField()) : "");
            DictData result = dict.filterByCode(filter);
            result.setName(buildCacheKey(cell, form));
            cacheDict(result);
            callback.onSuccess(result);
        } else {
            DictData result = dict.buildFiltered();
            cacheDict(result);
            callback.onSuccess(result);
        }
    }

    @Override
    public void load(FormCell cell, FormModel form, ResultCallback<DictData> callback) {
        DictData cachedDict = getDict(buildCacheKey(cell, form));
        if (cachedDict != null) {
            callback.onSuccess(cachedDict);
        } else {
            loadAndCache(cell, form, callback);
        }
    }
}
