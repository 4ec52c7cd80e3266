/*
 * Provides an in-memory dictionary source whose name the caller chooses.
 */
package com.lorvetec.common.dict.source;

public class LocalDictSource extends MemoryDictSource {
    public LocalDictSource(String name) {
        super(name);
    }
}
