// Stand-in for org.gdal.gdal.gdal (GDAL's Java binding, native and not served here): keeps the
// configuration options that are set, as GDAL's own table does. Only the members the program calls.
package org.gdal.gdal;

import java.util.concurrent.ConcurrentHashMap;

public class gdal {
    private static final ConcurrentHashMap<String, String> OPTIONS = new ConcurrentHashMap<>();

    public static void SetConfigOption(String key, String value) {
        if (value == null) {
            OPTIONS.remove(key);
        } else {
            OPTIONS.put(key, value);
        }
    }
}
