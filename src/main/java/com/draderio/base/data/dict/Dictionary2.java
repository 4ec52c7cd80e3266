package com.draderio.base.data.dict;

import com.draderio.core.data.dictionary.Dictionary;

/**
 * A dictionary as the dictionary screens list it: one domain name of the dictionary table.
 */
public class Dictionary2 extends Dictionary {

    public Dictionary2(String domainName) {
        super(domainName);
    }

    public String getName() {
        return getDomainName();
    }

    public String getTableName() {
        return TABLE;
    }
}
