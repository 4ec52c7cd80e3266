/*
 * Provides one shared in-memory dictionary source, reached through getInstance. It forwards
 * resolve calls to the DictResolver held in resolver and returns null while none is set.
 */
package com.lorvetec.common.dict;

import com.lorvetec.common.dict.source.DictSource;
import com.lorvetec.common.dict.source.MemoryDictSource;

import java.util.HashMap;

public class MemoryDictCache extends MemoryDictSource {
    private DictResolver resolver;
    private static MemoryDictCache instance = new MemoryDictCache();

    private MemoryDictCache() {
        super("字典内存缓存");
        new HashMap<String, DictData>();
    }

    public static MemoryDictCache getInstance() {
        return instance;
    }

    public DictSource resolve(String dictName, String linkedValue) {
        if (this.resolver == null) {
            return null;
        }
        return this.resolver.resolve(dictName, linkedValue);
    }
}
