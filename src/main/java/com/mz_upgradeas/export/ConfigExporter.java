/*
 * Builds a configuration upgrade zip. export parses the version and refuses it if any zip already
 * in the export folder has a manifest with that version. It then gathers files and table names
 * from the project folder (the .zdb file's parent) according to the content labels. It writes the
 * files, an optional tables database and the manifest, in that order, into packageName.zip. Tables
 * are copied through copyTables into a temporary SQLite file, stored in the zip as tables.db, and
 * the temporary file is deleted whatever happens.
 */
package com.mz_upgradeas.export;

import android.database.sqlite.SQLiteDatabase;

import com.mz_upgradeas.file.FileFinder;
import com.mz_upgradeas.upgrade.DataUpgrader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes the chosen configuration of a project as an upgrade package that DataUpgrader applies:
 * map documents, forms and advanced settings as files, dictionaries and data checks as tables.
 */
public class ConfigExporter {
    private static final String TABLES = "tables.db";

    /**
     * Writes exportDir/packageName.zip from the project of the .zdb importDir. Returns 0 when
     * written, -1 when a package of exportDir has this version, -2 when the version is no whole
     * number or writing failed.
     */
    public int export(String exportDir, String importDir, String packageName, String version, List<String> contentList) {
        int number;
        try {
            // Surrounding spaces are allowed, so ' 12 ' gives 12; '1.2' returns -2 before anything
            // is read or written.
            number = Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return -2;
        }
        File folder = new File(exportDir);
        // listFiles returns null when the folder does not exist yet, and that case is treated as
        // having no packages.
        File[] packages = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : packages == null ? new File[0] : packages) {
            try (ZipFile file = new ZipFile(zip)) {
                ZipEntry entry = file.getEntry(DataUpgrader.MANIFEST);
                // A manifest without a version reads as Integer.MIN_VALUE, so it matches only that
                // number; zips that cannot be read are logged and skipped.
                if (entry != null && new JSONObject(new String(file.getInputStream(entry).readAllBytes(),
                        StandardCharsets.UTF_8)).optInt("version", Integer.MIN_VALUE) == number) {
                    return -1;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        File zdb = new File(importDir);
        String projectDir = zdb.getParent();
        List<File> files = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        // Each label adds to the file or table lists; unknown labels add nothing.
        for (String content : contentList) {
            if (content.equals("地图文档")) {
                add(files, FileFinder.findFiles(projectDir, ".mzmap", true));
            } else if (content.equals("表单")) {
                // Matches names that contain the text, but only at the top level of the project
                // folder; add expands a matching folder into every file inside it.
                add(files, FileFinder.findFiles(projectDir, "表单", false));
            } else if (content.equals("高级设置")) {
                add(files, FileFinder.findFiles(projectDir, ".cus", true));
            } else if (content.equals("字典")) {
                tables.add("FL_SYS_BACKUPDICTS");
            } else if (content.equals("质检")) {
                tables.add("FS_DATACHECK_ITEM");
            }
        }
        folder.mkdirs();
        File tablesFile = new File(folder, packageName + "." + TABLES);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, packageName + ".zip")))) {
            JSONArray paths = new JSONArray();
            for (File file : files) {
                // toURI ends an existing folder's URI with a slash, so relativize yields the path
                // inside the project: /p/forms/a.xml under /p becomes forms/a.xml. This is both
                // the entry name and the manifest's files value.
                String path = new File(projectDir).toURI().relativize(file.toURI()).getPath();
                paths.put(path);
                out.putNextEntry(new ZipEntry(path));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
            JSONObject manifest = new JSONObject().put("name", packageName).put("version", number).put("files", paths);
            if (!tables.isEmpty()) {
                copyTables(zdb, tablesFile, tables);
                manifest.put("tables", TABLES);
                out.putNextEntry(new ZipEntry(TABLES));
                out.write(Files.readAllBytes(tablesFile.toPath()));
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(DataUpgrader.MANIFEST));
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return -2;
        } finally {
            // Runs on success and on failure, and also when no tables were asked for and the file
            // was never created.
            tablesFile.delete();
        }
        return 0;
    }

    /** Files, and the files in folders, of found. */
    private static void add(List<File> files, File[] found) {
        for (File file : found == null ? new File[0] : found) {
            if (file.isDirectory()) {
                // Recurses so that folders found by a name match contribute their nested files
                // rather than the folder itself.
                add(files, file.listFiles());
            } else {
                files.add(file);
            }
        }
    }

    private static void copyTables(File zdb, File target, List<String> tables) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(target, null);
        try {
            // The .zdb is attached as src so each table is copied with one statement; CREATE TABLE
            // AS SELECT copies columns and rows, not indexes or constraints.
            db.execSQL("ATTACH DATABASE ? AS src", new Object[]{zdb.getPath()});
            for (String table : tables) {
                db.execSQL("CREATE TABLE \"" + table + "\" AS SELECT * FROM src.\"" + table + "\"");
            }
        } finally {
            db.close();
        }
    }
}
