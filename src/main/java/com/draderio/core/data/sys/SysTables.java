package com.draderio.core.data.sys;

/**
 * Names of the system tables of a project's database.
 */
public class SysTables {

    /** The field registry: one row a field of each registered table. */
    public static String FIELD_TABLE = "FL_SYS_TABLEMETADATA";

    public static void init() {
        FIELD_TABLE = "FL_SYS_TABLEMETADATA";
    }
}
