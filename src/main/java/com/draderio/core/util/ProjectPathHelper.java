package com.draderio.core.util;

import java.io.File;

/**
 * Paths inside a project folder.
 */
public class ProjectPathHelper {

    /** The project's database: the first .zdb file of the folder, null when it holds none. */
    public static String getZdbPath(String projectPath) {
        File[] files = new File(projectPath).listFiles((dir, name) -> name.toLowerCase().endsWith(".zdb"));
        if (files == null || files.length == 0) {
            return null;
        }
        java.util.Arrays.sort(files);
        return files[0].getAbsolutePath();
    }
}
