package cn.dradavo.mapzone.project;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File copying and zipping. Written by [base] first, for the log upload; the members other files
 * call are added beside these by the part that brings those files in.
 */
public class FileUtils {

    public static boolean copy(String sourcePath, String targetPath) {
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zips a folder (its contents, with paths relative to it) or a single file into zipPath; false
     * when there is no source or it cannot be read.
     */
    public static boolean zip(String sourcePath, String zipPath) {
        File source = sourcePath == null ? null : new File(sourcePath);
        if (source == null || !source.exists()) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (source.isDirectory()) {
                addEntries(out, source, "");
            } else {
                addEntry(out, source, source.getName());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies an asset file to targetPath, making its folder. */
    public static boolean copyAssetFile(Context context, String assetName, String targetPath) {
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes a file, or a folder with all it holds; false when nothing was there to delete. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        return file.delete();
    }

    public static String getConfigPath() {
        return AppSettings.getInstance().getConfigDir();
    }

    /**
     * A version such as "3", "1.0.2" or "-1" as a number that orders them: the digits of a dotted
     * version are read together; -1 when there are none.
     */
    public static int parseVersion(String version) {
        if (version == null) {
            return -1;
        }
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            String digits = version.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? -1 : Integer.parseInt(digits);
        }
    }

    /** A distance such as "200" or "200m" in metres; 0 when it holds no number. */
    public static float parseDistance(String text) {
        String number = text == null ? "" : text.replaceAll("[^0-9.]", "");
        try {
            return number.isEmpty() ? 0 : Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Writes the object, indented, as folder/fileName. */
    public static boolean writeJson(JSONObject object, File folder, String fileName) {
        folder.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName)), StandardCharsets.UTF_8)) {
            out.write(object.toString(2));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                out.closeEntry();
                addEntries(out, file, prefix + file.getName() + "/");
            } else {
                addEntry(out, file, prefix + file.getName());
            }
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copyStream(in, out);
        }
        out.closeEntry();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
