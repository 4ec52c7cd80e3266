package com.calvira.dradavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.common.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class SystemDbTest {
    private File dbFile;

    @Before
    public void setUp() throws Exception {
        AppSettings settings = Screens.freshSettings();
        // Both tests rely on the helper keeping its file under this name in the base folder.
        dbFile = new File(settings.getBaseDir(), "system.db");
    }

    @After
    public void tearDown() {
        SystemDbHelper.getDatabase().close();
    }

    private static List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = SystemDbHelper.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }

    @Test
    public void newSystemDbHasTheTrackTables() {
        SystemDbHelper.initialize();
        assertTrue(dbFile.exists());
        assertEquals(8, SystemDbHelper.getDatabase().getVersion());
        assertTrue(SystemDbHelper.tableExists("track"));
        assertTrue(SystemDbHelper.tableExists("trackPoint"));
        assertTrue(SystemDbHelper.tableExists("navigation"));
        ContentValues nav = new ContentValues();
        nav.put("nav_lon", 117.1);
        nav.put("nav_lat", 39.1);
        // Only the coordinates are inserted; nav_time is left for the table to fill in, and the
        // query below checks that it has the yyyy-MM-dd HH:mm:ss form.
        assertTrue(SystemDbHelper.getDatabase().insert("navigation", nav) > 0);
        try (Cursor c = SystemDbHelper.getDatabase().query("navigation", new String[]{"nav_time"}, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        }
    }

    @Test
    public void olderSystemDbIsMigratedToVersionEight() {
        // The folder is made first because SQLite does not create missing directories when it
        // opens a file.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        old.execSQL("CREATE TABLE track(id INTEGER PRIMARY KEY autoincrement, trackName TEXT, distance DOUBLE)");
        old.execSQL("CREATE TABLE trackPoint(id INTEGER PRIMARY KEY autoincrement, point_lon DOUBLE, point_lat DOUBLE)");
        old.execSQL("INSERT INTO track(trackName, distance) VALUES('巡护1', 12.5)");
        // Marking the file as version 1 makes initialize treat it as an old database to upgrade
        // rather than create.
        old.setVersion(1);
        old.close();

        SystemDbHelper.initialize();
        assertEquals(8, SystemDbHelper.getDatabase().getVersion());
        assertTrue(columns("track").containsAll(List.of("mzguid", "ghq_time", "ghq_distance", "check_type",
                "placeName", "actionContent", "mac_address", "device_track_id", "track_synch_state", "track_type")));
        assertTrue(columns("trackPoint").contains("xh_is_commited"));
        assertTrue(SystemDbHelper.tableExists("navigation"));
        // The row written at version 1 must still be there after the upgrade.
        try (Cursor c = SystemDbHelper.getDatabase().rawQuery("select trackName from track", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("巡护1", c.getString(0));
        }
    }
}
