package com.mz_upgradeas.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files and folders whose names contain a given text.
 */
public class FileFinder {
    /** Those under dir, and under its subfolders when recursive; null when dir is no folder. */
    public static File[] findFiles(String dir, String nameFilter, boolean recursive) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            return null;
        }
        List<File> found = new ArrayList<>();
        collect(folder, nameFilter, recursive, found);
        return found.toArray(new File[0]);
    }

    private static void collect(File folder, String nameFilter, boolean recursive, List<File> found) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().contains(nameFilter)) {
                found.add(child);
            }
            if (recursive && child.isDirectory()) {
                collect(child, nameFilter, true, found);
            }
        }
    }
}
