package com.lorvetec.api.replica;

import com.lorvetec.api.natives.ZdbNative;

/**
 * Creates the replica objects and the data managers that work on a replica connection.
 */
public class mzReplicaFactory {

    public static mzReplica createReplica() {
        return new mzReplica();
    }

    public static mzMCDBDataManager getDataManager() {
        return new mzMCDBDataManager(ZdbNative.register(new Object()), true);
    }
}
