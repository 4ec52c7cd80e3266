/*
 * Round-trips a configuration package between two projects. A source project with map v2 and one
 * FL_SYS_BACKUPDICTS row is exported with ConfigExporter as pkg, version 3, covering 地图文档 and 字典.
 * DataUpgrader then applies the zip to a target holding map v1 and an empty database. The test
 * checks the return codes, that the target gets the new map and the dictionary row, and that the
 * old map lands in the backup folder. Applying the same zip a second time gives a different code.
 */
package com.mz_upgradeas.upgrade;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mz_upgradeas.export.ConfigExporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A project's configuration exported as a package and applied to another project. */
@RunWith(RobolectricTestRunner.class)
public class DataUpgraderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportedPackageUpgradesAnotherProjectOnce() throws Exception {
        File source = folder.newFolder("source");
        Files.write(new File(source, "map.mzmap").toPath(), "<map v2/>".getBytes(StandardCharsets.UTF_8));
        // The source database holds one known row ("01", "forest"). The test later reads it back
        // from the target to prove that the table data travelled in the package.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(source, "data.zdb"), null);
        db.execSQL("CREATE TABLE FL_SYS_BACKUPDICTS (code TEXT, name TEXT)");
        db.execSQL("INSERT INTO FL_SYS_BACKUPDICTS VALUES (?, ?)", new Object[]{"01", "forest"});
        db.close();
        String exportDir = folder.newFolder("export").getPath();
        ConfigExporter exporter = new ConfigExporter();
        // An export returns 0 when it succeeds.
        assertEquals(0, exporter.export(exportDir, new File(source, "data.zdb").getPath(), "pkg", "3", Arrays.asList("地图文档", "字典")));
        // A second export into the same folder, again at version "3", is expected to return -1.
        assertEquals(-1, exporter.export(exportDir, new File(source, "data.zdb").getPath(), "pkg2", "3", Arrays.asList("地图文档")));

        File target = folder.newFolder("target");
        Files.write(new File(target, "map.mzmap").toPath(), "<map v1/>".getBytes(StandardCharsets.UTF_8));
        // The target's data.zdb exists but has no tables. Any FL_SYS_BACKUPDICTS row found there
        // afterwards must therefore have come from the package.
        SQLiteDatabase.openOrCreateDatabase(new File(target, "data.zdb"), null).close();
        String zip = new File(exportDir, "pkg.zip").getPath();
        DataUpgrader upgrader = new DataUpgrader();
        String backup = new File(target, "backup").getPath();
        // The first application of the zip to this target returns 0.
        assertEquals(0, upgrader.upgrade(zip, folder.getRoot().getPath(), target.getPath(), backup, null));
        assertEquals("<map v2/>", new String(Files.readAllBytes(new File(target, "map.mzmap").toPath()), StandardCharsets.UTF_8));
        // The replaced v1 map is kept in the backup folder given as the fourth argument.
        assertEquals("<map v1/>", new String(Files.readAllBytes(new File(backup, "map.mzmap").toPath()), StandardCharsets.UTF_8));
        db = SQLiteDatabase.openDatabase(new File(target, "data.zdb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT name FROM FL_SYS_BACKUPDICTS WHERE code = ?", new String[]{"01"})) {
            cursor.moveToFirst();
            assertEquals("forest", cursor.getString(0));
        }
        db.close();
        // Applying the same zip again to the already upgraded target returns 2 instead of 0.
        assertEquals(2, upgrader.upgrade(zip, folder.getRoot().getPath(), target.getPath(), backup, null));
    }
}
