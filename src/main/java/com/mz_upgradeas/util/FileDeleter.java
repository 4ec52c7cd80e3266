package com.mz_upgradeas.util;

import java.io.File;

/**
 * Deletes a file, or a folder with all it holds.
 */
public class FileDeleter {
    /** True when nothing is left at path. */
    public static boolean deleteRecursive(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
