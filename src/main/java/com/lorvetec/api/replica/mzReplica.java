package com.lorvetec.api.replica;

import com.lorvetec.api.natives.ShadowMzMCDBDataManager;
import com.lorvetec.api.natives.ZdbNative;

/**
 * 副本: collects, table by table, the changed rows that mzMCDBDataManager exports.
 */
public class mzReplica {

    private final long nativePtr = ZdbNative.register(new ShadowMzMCDBDataManager.Replica());

    public long getHandle() {
        return nativePtr;
    }
}
