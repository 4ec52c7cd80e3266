/*
 * Static helpers that move whole files to and from strings, line lists and JSON arrays in UTF-8,
 * copy files in 16 KB chunks and delete folder trees. readText is the one read path that
 * readJsonArray and readLines build on, and writeString and writeLines both go through writeText,
 * so every write makes parent folders the same way. Failures are printed and turned into false,
 * null or an empty list; only readText throws its IOException.
 */
package com.calvira.dradavo.common;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text, line and JSON file reading and writing (UTF-8), copying and deleting.
 */
public class FileUtils2 {

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes content to path, making the parent folder; false when it cannot be written.
     */
    public static boolean writeText(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if the folder cannot be made, opening the stream fails
        // and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeString(String content, File dir, String fileName) {
        return writeText(content, new File(dir, fileName).getAbsolutePath());
    }

    /**
     * Null when the file cannot be read or holds no JSON array.
     */
    public static JSONArray readJsonArray(File file) {
        try {
            return new JSONArray(readText(file));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<String> readLines(File file) {
        try {
            String text = readText(file);
            // An empty file gives an empty list, not the one-element list holding an empty string
            // that split would give.
            if (text.isEmpty()) {
                return new ArrayList<>();
            }
            // The pattern accepts both LF and CRLF endings, and split drops trailing empty
            // strings, so a file of a, b and two newlines gives [a, b]; the ArrayList copy lets
            // callers add or remove lines.
            return new ArrayList<>(Arrays.asList(text.split("\r?\n")));
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static boolean writeLines(String path, List<String> lines) {
        // Lines are joined with LF only and no newline follows the last one.
        return writeText(String.join("\n", lines), path);
    }

    public static boolean copyFile(String sourcePath, String targetPath) {
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the folder with everything in it (or a single file).
     */
    public static boolean deleteDirectory(String path) {
        return deleteRecursively(new File(path));
    }

    public static boolean deleteDir(String path) {
        return deleteDirectory(path);
    }

    private static boolean deleteRecursively(File file) {
        // Children are deleted first because a folder must be empty before File.delete can remove
        // it; a child's failure is not returned, so only the top file's result counts. True when
        // the delete succeeds or the file is already gone, so a path that never existed also gives
        // true.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The path in URL form (UTF-8), safe to pass as a single request value.
     */
    public static String encodePath(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }
}
