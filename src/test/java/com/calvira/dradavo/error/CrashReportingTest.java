/*
 * Checks how listener failures are reported. A checked exception thrown from SafeClickListener or
 * ItemClickListener is written to a new crash log in the log folder and opens CrashDialog. A
 * runtime exception propagates to the caller and writes no log. assertReported expects exactly one
 * crash log, checks its name, text and the dialog intent's extras, then deletes the file so that
 * the next report in the same test is counted on its own.
 */
package com.calvira.dradavo.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.activity.UtilMainActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class CrashReportingTest {
    private UtilMainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.freshSettings();
        activity = Robolectric.buildActivity(UtilMainActivity.class).setup().get();
    }

    private File[] crashLogs() {
        File[] logs = new File(AppSettings.getInstance().getLogDir()).listFiles((dir, name) -> name.startsWith("crash-"));
        // listFiles returns null when the folder is missing or unreadable, which counts as no
        // logs.
        return logs == null ? new File[0] : logs;
    }

    private void assertReported(String message) throws Exception {
        File[] logs = crashLogs();
        assertEquals(1, logs.length);
        // The name is crash-, a 36-character ID of hex digits and dashes, then the time to the
        // second, then .mzlog.
        assertTrue(logs[0].getName().matches("crash-[0-9a-f-]{36}-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.mzlog"));
        assertTrue(FileUtils2.readText(logs[0]).contains(message));
        Intent shown = Screens.nextStarted(activity);
        assertEquals(CrashDialog.class.getName(), shown.getComponent().getClassName());
        assertEquals("ENDTYPEFINISH", shown.getStringExtra("ENDTYPENAME"));
        // The intent names the log file the dialog is to show.
        assertEquals(logs[0].getName(), shown.getStringExtra("LOG_FILE_NAME"));
        logs[0].delete();
    }

    @Test
    public void checkedExceptionsOfListenersAreLoggedAndShown() throws Exception {
        activity.addTextMenuItem("导出", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("导出数据");
                throw new IOException("disk full");
            }
        });
        activity.findMenuView("导出").performClick();
        assertReported("disk full");

        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"一", "二"}));
        list.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) throws Exception {
                throw new IOException("item " + position);
            }
        });
        // Clicks position 1, so the logged message must be "item 1".
        list.performItemClick(new View(activity), 1, 1);
        assertReported("item 1");
    }

    @Test
    public void runtimeExceptionsAreRethrown() {
        activity.addTextMenuItem("删除", new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                throw new IllegalStateException("no selection");
            }
        });
        try {
            // The runtime exception reaches performClick's caller unchanged; fail() runs only if
            // nothing was thrown.
            activity.findMenuView("删除").performClick();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no selection", e.getMessage());
        }
        // Runtime exceptions are rethrown instead of reported, so no crash log is written.
        assertEquals(0, crashLogs().length);
    }
}
