package cn.dradavo.mapzone.project;

import android.content.Context;
import android.os.Environment;

import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.bean.TileOffsetBean;

import com.calvira.dradavo.common.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File copying and zipping.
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

    /** Makes the folder and its parents when missing; true when it is there afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createDirs(String path) {
        return createDir(path);
    }

    /**
     * Copies a file, making the target's folder; an existing target is kept unless overwrite.
     * False when the copy failed.
     */
    public static boolean copyFile(File source, File target, boolean overwrite) {
        if (target.exists() && !overwrite) {
            return false;
        }
        return copy(source.getPath(), target.getPath());
    }

    /** Copies a folder with all it holds (only what filter accepts, everything when it is null). */
    public static void copyDirectory(String sourcePath, String targetPath, FileFilter filter) throws IOException {
        File[] children = new File(sourcePath).listFiles(filter);
        if (children == null) {
            throw new IOException("Not a folder: " + sourcePath);
        }
        createDir(targetPath);
        for (File child : children) {
            File target = new File(targetPath, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child.getPath(), target.getPath(), filter);
            } else if (!copy(child.getPath(), target.getPath())) {
                throw new IOException("Cannot copy " + child + " to " + target);
            }
        }
    }

    /**
     * Zips the files, and folders with all they hold, under their own names prefixed by rootPath;
     * false when there is nothing to zip or the zip cannot be written.
     */
    public static boolean zipFiles(File[] files, File zipFile, String rootPath) {
        if (files == null || files.length == 0) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (file.isDirectory()) {
                    out.putNextEntry(new ZipEntry(rootPath + file.getName() + "/"));
                    out.closeEntry();
                    addEntries(out, file, rootPath + file.getName() + "/");
                } else {
                    addEntry(out, file, rootPath + file.getName());
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Zips what a folder holds, with paths relative to it. */
    public static boolean zipDirectory(String dirPath, String zipPath) {
        return new File(dirPath).isDirectory() && zip(dirPath, zipPath);
    }

    /**
     * Unzips into targetDir and returns the path of the zip's top folder (a project package holds
     * one folder named after the project); targetDir itself when the zip holds no folder.
     */
    public static String unzip(File zip, String targetDir) throws IOException {
        List<String> files = new ArrayList<>();
        String top = extract(zip, targetDir, files);
        return top == null ? new File(targetDir).getAbsolutePath() : new File(targetDir, top).getAbsolutePath();
    }

    /** Unzips into targetDir and returns the paths of the files it wrote. */
    public static List<String> unzipList(File zip, String targetDir) throws IOException {
        List<String> files = new ArrayList<>();
        extract(zip, targetDir, files);
        return files;
    }

    /** Returns the first entry's top folder name, or null when it sits at the root. */
    private static String extract(File zip, String targetDir, List<String> files) throws IOException {
        String top = null;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/');
                if (top == null) {
                    int slash = name.indexOf('/');
                    top = slash > 0 ? name.substring(0, slash) : "";
                }
                File target = new File(targetDir, name);
                String root = new File(targetDir).getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(root) && !targetPath.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    copyStream(in, out);
                }
                files.add(target.getAbsolutePath());
            }
        }
        return top == null || top.isEmpty() ? null : top;
    }

    /** The MD5 of a file's bytes as lower-case hex; "" when it cannot be read. */
    public static String getFileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The items of list that are not in exclude, in list's order. */
    public static List<String> difference(List<String> list, List<String> exclude) {
        Set<String> excluded = exclude == null ? new HashSet<>() : new HashSet<>(exclude);
        List<String> result = new ArrayList<>();
        for (String item : list) {
            if (!excluded.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The name of the folder that holds a project's data file. */
    public static String getProjectFolderName(String projectPath) {
        return new File(projectPath).getAbsoluteFile().getParentFile().getName();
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

    /**
     * The root of the storage the program keeps its folders in: the shared external storage when
     * external is asked for and mounted, else the app's own files folder.
     */
    public static String getStorageRootPath(Context context, boolean external) {
        if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The tile layer offsets of a project (its .offset file): a JSON array of {layerName, offsetX,
     * offsetY}; empty when there is no such file or it cannot be read.
     */
    public static List<TileOffsetBean> readTileOffsets(File file) {
        List<TileOffsetBean> offsets = new ArrayList<>();
        if (!file.isFile()) {
            return offsets;
        }
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            copyStream(in, text);
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                offsets.add(new TileOffsetBean(item.getString("layerName"), item.getDouble("offsetX"), item.getDouble("offsetY")));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return offsets;
    }

    /**
     * The projects in the data folders: each sub-folder that holds a .zdb or a .mzmap, named after
     * the folder, with the first of each it holds.
     */
    public static List<MapProjectBean> findProjects(List<String> dataDirs) {
        List<MapProjectBean> projects = new ArrayList<>();
        for (String dataDir : dataDirs) {
            File[] folders = new File(dataDir).listFiles(File::isDirectory);
            if (folders == null) {
                continue;
            }
            for (File folder : folders) {
                MapProjectBean project = new MapProjectBean();
                project.setProjectName(folder.getName());
                project.setParentPath(folder.getAbsolutePath());
                File[] files = folder.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".zdb") && project.getProjectZdbPath() == null) {
                        project.setProjectZdbPath(file.getAbsolutePath());
                    } else if (name.endsWith(".mzmap") && project.getProjectMzmapPath() == null) {
                        project.setProjectMzmapPath(file.getAbsolutePath());
                    } else if (name.equals(com.tornelor.utils.ReplicaHelper.PROGRAMME_FILE_NAME)) {
                        project.setProgrammeFileBean(readProgrammeFile(file));
                    }
                }
                if (!project.isEmpty()) {
                    projects.add(project);
                }
            }
        }
        return projects;
    }

    /** The srid a coordinate system code names ("4490"); 0 when it is no number. */
    public static int parseSrid(String code) {
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** A file name's last extension with its dot (".zdb"); "" when the name has none. */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /** Whether the data folder's storage has room for a copy of the file (or folder) at path. */
    public static boolean hasEnoughSpace(String path) {
        File storage = new File(AppSettings.getInstance().getDataDir()).getAbsoluteFile();
        while (storage != null && !storage.exists()) {
            storage = storage.getParentFile();
        }
        return storage != null && storage.getUsableSpace() > sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /** One log line on a file: its path, size in bytes and when it was last changed. */
    public static String describeFile(File file) {
        return file.getAbsolutePath() + "  size=" + file.length() + "  modified="
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(file.lastModified());
    }

    /**
     * What a project's name shows before its folder's: the data file's own name, when it differs
     * from the folder's; "" when they are the same.
     */
    public static String getProjectPrefix(String dataPath) {
        File file = new File(dataPath).getAbsoluteFile();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot < 0 ? name : name.substring(0, dot);
        File folder = file.getParentFile();
        return folder != null && baseName.equalsIgnoreCase(folder.getName()) ? "" : baseName;
    }

    /** The free bytes, as a decimal string, of the storage that holds the data folder. */
    public static String getFreeSpace() {
        File storage = new File(AppSettings.getInstance().getDataDir()).getAbsoluteFile();
        while (storage != null && !storage.exists()) {
            storage = storage.getParentFile();
        }
        return String.valueOf(storage == null ? 0 : storage.getUsableSpace());
    }

    /**
     * A measure for display with at most the given decimals; trimmed drops the trailing zeros
     * (12.50 shows as 12.5), else all the decimals are kept.
     */
    public static String formatNumber(double value, int decimals, boolean trimmed) {
        if (trimmed) {
            return com.calvira.dradavo.common.NumberUtils.formatNumber(value, decimals);
        }
        return String.format(java.util.Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /**
     * The programme file of a downloaded project (programme.json, as the download writes it: by
     * mission or by scheme and scope); null when it cannot be read.
     */
    public static cn.dradavo.mapzone.bean.ProgrammeFileBean readProgrammeFile(File file) {
        try {
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            cn.dradavo.mapzone.bean.ProgrammeFileBean bean = new cn.dradavo.mapzone.bean.ProgrammeFileBean();
            bean.setDownLoadType(json.optString("下载模式"));
            bean.setProjectId(json.optString("project_id"));
            bean.setMissionID(json.optString("mission_id"));
            bean.setMissionName(json.optString("mission_name"));
            bean.setSchemeID(json.optString("scheme_id"));
            bean.setSchemeName(json.optString("scheme_name"));
            bean.setScopeMessage(json.optString("scope_message"));
            bean.setScopeJson(json.optString("scope_json"));
            bean.setProjcetName(json.optString("projcet_name"));
            bean.setCreateTime(json.optString("create_time"));
            bean.setCreateUserID(json.optString("create_user"));
            bean.setEnableUpload(json.optBoolean("is_upload", true));
            bean.setEnableDownload(json.optBoolean("is_download", true));
            return bean;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The roots of the mounted storages (the phone's own, memory cards, USB drives). */
    public static List<String> getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int android = path.indexOf("/Android/data/");
            String root = android > 0 ? path.substring(0, android) : path;
            if (!paths.contains(root)) {
                paths.add(root);
            }
        }
        return paths;
    }

    /**
     * The stamp that follows a picture's name when the camera names it (name_yyyyMMddHHmmss), as
     * the attachment-name preview shows it.
     */
    public static String getNameSuffix() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.ROOT).format(new java.util.Date());
    }

    /** The size in bytes of the file (or folder) at path; -1 when nothing is there. */
    public static long getFileSize(String path) {
        File file = new File(path);
        return file.exists() ? sizeOf(file) : -1;
    }

    /** A size in bytes as B, KB, MB or GB with two decimals ("1.50MB"). */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new java.text.DecimalFormat("0.00").format(value) + units[unit];
    }
}
