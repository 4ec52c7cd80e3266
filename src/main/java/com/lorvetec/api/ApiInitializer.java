package com.lorvetec.api;

/**
 * Prepares the spatial library before the first data source is opened. Its native half is bound
 * by the host (see stubs/com/lorvetec/api/natives), so there is no library file to load here.
 */
public class ApiInitializer {

    public static void init() {
    }
}
