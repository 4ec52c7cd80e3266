package com.mz_upgradeas.upgrade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Applies a data configuration upgrade package to a project folder.
 * <p>
 * A package is a zip holding upgrade.json ({"name", "version": a whole number, "files": paths
 * under the project folder, "tables": a SQLite file of the package}) and those files. The files
 * replace the project's (the old ones are backed up first and put back if copying fails); the
 * tables replace those of the project's .zdb. The version applied is kept in the project folder's
 * .upgrade_version, and only a higher one is applied.
 * <p>
 * Results: 0 done, 1 nothing to update, 2 no package newer than the data, -2 upgrade.json not
 * readable, -3 no upgrade.json, -4 tables file missing, -5 backup failed, -7 a listed file
 * missing, -8 restoring failed, -9 copying failed, -10 the tables could not be written, -13 the
 * zip could not be unpacked.
 */
public class DataUpgrader {
    public static final String MANIFEST = "upgrade.json";
    public static final String VERSION_FILE = ".upgrade_version";
    /** The folder under the base folder that packages are downloaded and unpacked to. */
    public static final String PACKAGE_DIR = "数据更新";

    /** Applies the package zipPath (unpacked under dataDir) to configDir, backing up to backupDir. */
    public int upgrade(String zipPath, String dataDir, String configDir, String backupDir, UpgradeListener listener) {
        File[] zdbs = new File(configDir).listFiles((dir, name) -> name.endsWith(".zdb"));
        File zdb = zdbs == null || zdbs.length == 0 ? null : zdbs[0];
        int fromVersion = installedVersion(configDir);
        int result = apply(new File(zipPath), new File(dataDir, PACKAGE_DIR), new File(configDir), new File(backupDir), zdb);
        if (listener != null) {
            listener.onUpgradeFinished(zdb == null ? "" : zdb.getName(), configDir, result, fromVersion);
        }
        return result;
    }

    /**
     * Applies, oldest first, each package in baseDir's package folder newer than the project of
     * zdbFolder; the listener is told when one was applied. Returns the last result, 2 if none.
     */
    public int upgrade(String baseDir, String zdbFolder, String zdbName, UpgradeListener listener) {
        int fromVersion = installedVersion(zdbFolder);
        TreeMap<Integer, File> newer = new TreeMap<>();
        File packageDir = new File(baseDir, PACKAGE_DIR);
        File[] zips = packageDir.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            try (ZipFile file = new ZipFile(zip)) {
                ZipEntry entry = file.getEntry(MANIFEST);
                if (entry != null) {
                    int version = new JSONObject(new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)).getInt("version");
                    if (version > fromVersion) {
                        newer.put(version, zip);
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        int result = 2;
        for (File zip : newer.values()) {
            result = apply(zip, packageDir, new File(zdbFolder), new File(zdbFolder, "backup"), new File(zdbFolder, zdbName));
            if (result != 0) {
                break;
            }
        }
        if (!newer.isEmpty() && listener != null) {
            listener.onUpgradeFinished(zdbName, zdbFolder, result, fromVersion);
        }
        return result;
    }

    private int apply(File zip, File workRoot, File configDir, File backupDir, File zdb) {
        String name = zip.getName().replaceAll("\\.zip$", "");
        File work = new File(workRoot, name);
        try {
            unzip(zip, work);
        } catch (IOException e) {
            return -13;
        }
        File manifest = new File(work, MANIFEST);
        if (!manifest.isFile()) {
            return -3;
        }
        int version;
        List<String> files = new ArrayList<>();
        String tables;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            version = json.getInt("version");
            JSONArray list = json.optJSONArray("files");
            for (int i = 0; list != null && i < list.length(); i++) {
                files.add(list.getString(i));
            }
            tables = json.optString("tables");
        } catch (IOException | JSONException e) {
            return -2;
        }
        if (version <= installedVersion(configDir.getPath())) {
            return 2;
        }
        if (files.isEmpty() && tables.isEmpty()) {
            return 1;
        }
        for (String path : files) {
            if (!isWithin(work, new File(work, path)) || !isWithin(configDir, new File(configDir, path))
                    || !new File(work, path).exists()) {
                return -7;
            }
        }
        if (!tables.isEmpty() && !new File(work, tables).isFile()) {
            return -4;
        }
        List<String> backedUp = new ArrayList<>();
        try {
            for (String path : files) {
                File target = new File(configDir, path);
                if (target.isFile()) {
                    copy(target, new File(backupDir, path));
                    backedUp.add(path);
                }
            }
        } catch (IOException e) {
            return -5;
        }
        try {
            for (String path : files) {
                copy(new File(work, path), new File(configDir, path));
            }
        } catch (IOException e) {
            try {
                for (String path : backedUp) {
                    copy(new File(backupDir, path), new File(configDir, path));
                }
            } catch (IOException restore) {
                return -8;
            }
            return -9;
        }
        if (!tables.isEmpty()) {
            if (zdb == null || !replaceTables(new File(work, tables), zdb)) {
                return -10;
            }
        }
        try {
            Files.write(new File(configDir, VERSION_FILE).toPath(), String.valueOf(version).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -9;
        }
        return 0;
    }

    /** The version last applied to the project folder, 0 when none. */
    public static int installedVersion(String configDir) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(new File(configDir, VERSION_FILE).toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static boolean replaceTables(File source, File zdb) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ATTACH DATABASE ? AS pkg", new Object[]{source.getPath()});
            List<String> names = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM pkg.sqlite_master WHERE type = 'table'", null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0).replace("\"", "\"\""));
                }
            }
            db.beginTransaction();
            for (String table : names) {
                db.execSQL("DROP TABLE IF EXISTS main.\"" + table + "\"");
                db.execSQL("CREATE TABLE main.\"" + table + "\" AS SELECT * FROM pkg.\"" + table + "\"");
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static void unzip(File zip, File target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(target, entry.getName());
                if (!isWithin(target, out)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean isWithin(File dir, File file) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
