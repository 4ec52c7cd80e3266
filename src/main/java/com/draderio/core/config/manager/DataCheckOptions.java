package com.draderio.core.config.manager;

/**
 * Options of the check of a project when it opens.
 */
public class DataCheckOptions {

    /** Whether the check of each map layer's table in the database is left out (it is not, unless set). */
    public static boolean skipLayerTableCheck;
}
