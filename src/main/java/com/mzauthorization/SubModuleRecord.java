package com.mzauthorization;

/**
 * The sub-module that a valid licence names.
 */
public class SubModuleRecord {
    private final String subModuleId;

    SubModuleRecord(String subModuleId) {
        this.subModuleId = subModuleId;
    }

    public String getSubModuleId() {
        return subModuleId;
    }
}
