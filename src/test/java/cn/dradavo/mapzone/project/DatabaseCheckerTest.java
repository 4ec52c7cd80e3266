/*
 * Tests DatabaseChecker's two checks against an in-memory SQLite database with two one-column
 * tables. Only FL_SYS_TABLES holds a row. The integrity check is run with no configured items. The
 * availability check is run with SQL items handed to the shared singleton, and tearDown clears
 * them again.
 */
package cn.dradavo.mapzone.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.map.data.CheckResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCheckerTest {
    private SQLiteDatabase database;

    @Before
    public void setUp() {
        // SQLiteDatabase.create(null) opens an in-memory database, so each test starts from fresh
        // tables that vanish on close.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE FL_SYS_TABLES (NAME TEXT)");
        database.execSQL("CREATE TABLE FS_DATACHECK_ITEM (NAME TEXT)");
        // Only FL_SYS_TABLES gets a row, which leaves FS_DATACHECK_ITEM empty for the availability
        // test to trip on.
        database.execSQL("INSERT INTO FL_SYS_TABLES VALUES ('T1')");
    }

    @After
    public void tearDown() {
        database.close();
        // DatabaseChecker is a shared singleton, so items set by one test would otherwise stay
        // configured for the next one.
        DatabaseChecker.getInstance().setItems(null);
    }

    @Test
    public void aSoundProjectDatabasePassesTheIntegrityCheck() {
        List<CheckResult> result = new ArrayList<>();
        // With these tables and no items configured, the check is expected to return true and add
        // nothing to the result list.
        assertTrue(DatabaseChecker.getInstance().checkIntegrity(database, result));
        assertTrue(result.isEmpty());
    }

    @Test
    public void anEmptySystemTableFailsTheAvailabilityCheckWithTheConfiguredMessage() {
        // as app_settings.conf's dataCheckSql items are handed over: (sql, errorInfo)
        DatabaseChecker.getInstance().setItems(Arrays.asList(
                new DatabaseChecker.CheckItem("SELECT * FROM FL_SYS_TABLES", "没有图层"),
                new DatabaseChecker.CheckItem("SELECT * FROM FS_DATACHECK_ITEM", "没有质检项")));
        List<CheckResult> result = new ArrayList<>();

        // The first item's query returns the one row in FL_SYS_TABLES and passes. The second
        // item's table is empty, so the check returns false.
        assertFalse(DatabaseChecker.getInstance().checkAvailability("map", database, result));

        // Only the failing item is reported, with its own error text and level -200, and the
        // passing item adds nothing.
        assertEquals(1, result.size());
        assertEquals("没有质检项", result.get(0).getMessage());
        assertEquals(-200, result.get(0).getLevel());
    }
}
