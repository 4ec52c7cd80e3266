/*
 * Tests the crash dialog that a failing click listener opens: its text, the log it can show, the
 * upload of a described report and the close button. setUp starts a local HTTP server and stores a
 * phone number, user name and token in fresh settings. It opens the system database and plants an
 * old run-log file. It then makes a real screen throw from a menu click and builds the dialog from
 * the intent that click started. submit types a description, presses send and idles the main
 * looper until the dialog finishes. entries lists a zip's file names so the uploaded archive can
 * be checked.
 */
package com.calvira.dradavo.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;
import com.calvira.dradavo.activity.UtilMainActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.database.SystemDbHelper;
import com.calvira.dradavo.error.upload.LogUploader;
import com.calvira.dradavo.obs.ObsConfig;
import com.calvira.dradavo.task2.SafeClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.dradavo.mapzone.ServerSetup;
import stubs.server.LogUploadHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class CrashDialogTest {
    private StubServer server;
    private File oldLog;
    private CrashDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.start();
        // the logs go over HTTP, as in a new process: an earlier test's sign-in may have switched uploads to OBS
        ObsConfig.debugMode = false;
        AppSettings settings = Screens.freshSettings();
        // These three values are expected back as form fields of the upload.
        settings.setString("user_phone_num", "13800000000");
        settings.setString("user_name", "巡护员");
        settings.setString("token", "t-1");
        // The database file must exist because the uploaded zip is expected to contain a copy of
        // it.
        SystemDbHelper.initialize();
        // The date in the name is long past, so the clean-up after a successful upload treats this
        // log as not from today.
        oldLog = new File(settings.getLogDir(), "MZRunLog-2020-01-01-00-00-00.mzlog");
        oldLog.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so this also fails on a file
        // left by an earlier test.
        assertTrue(oldLog.createNewFile());

        // the dialog as a crash in a real screen opens it
        UtilMainActivity screen = Robolectric.buildActivity(UtilMainActivity.class).setup().get();
        screen.addTextMenuItem("导出", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                throw new IOException("disk full");
            }
        });
        screen.findMenuView("导出").performClick();
        // The listener's failure starts CrashDialog, and this intent carries the extras the dialog
        // is built from.
        Intent shown = Screens.nextStarted(screen);
        dialog = Robolectric.buildActivity(CrashDialog.class, shown).setup().get();
    }

    @After
    public void tearDown() {
        // LogUploader.baseUrl is static, so it is put back after each test;
        // failedUploadKeepsTheLogs points it elsewhere.
        LogUploader.baseUrl = server.url();
    }

    private void submit(String description) throws Exception {
        ((EditText) dialog.findViewById(R.id.edt_input_record)).setText(description);
        dialog.findViewById(R.id.cash_restart).performClick();
        // Up to 400 rounds of 50 ms, about 20 seconds, for the upload to end and the dialog to
        // close. The dialog closes after a failed upload too.
        for (int i = 0; i < 400 && !dialog.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(dialog.isFinishing());
    }

    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void describedCrashIsUploadedAndOldLogsCleared() throws Exception {
        assertTrue(((TextView) dialog.findViewById(R.id.txtContent)).getText().toString().contains("操作出现未知错误"));
        dialog.findViewById(R.id.txtOpenLog).performClick();
        String shownLog = ((TextView) dialog.findViewById(R.id.txtErrorContent)).getText().toString();
        assertTrue(shownLog.contains("java.io.IOException: disk full"));

        // Counting from before the submit keeps the check valid when the server already holds
        // uploads from earlier tests.
        int before = server.logs.logs().size();
        submit("点击导出后闪退");

        List<LogUploadHandler.Log> logs = server.logs.logs();
        assertEquals(before + 1, logs.size());
        LogUploadHandler.Log sent = logs.get(logs.size() - 1);
        Map<String, String> fields = sent.fields;
        // authId comes from the app's mapzone_id string resource.
        assertEquals(dialog.getString(R.string.mapzone_id), fields.get("authId"));
        assertEquals("13800000000", fields.get("phoneNumber"));
        assertEquals("巡护员", fields.get("userName"));
        assertEquals("t-1", fields.get("token"));
        assertEquals("日志.zip", sent.fileName);
        // The zip must hold the database copy, the crash log written when the click failed, and a
        // .txt entry with the fixed suffix checked below.
        List<String> names = entries(sent.content);
        assertTrue(names.contains("system.db"));
        assertTrue(names.stream().anyMatch(n -> n.startsWith("crash-")));
        assertTrue(names.stream().anyMatch(n -> n.endsWith("崩溃内容.txt")));

        // after a "success" reply the logs not of today and the copies are gone
        File logDir = new File(AppSettings.getInstance().getLogDir());
        assertFalse(oldLog.exists());
        // This system.db is the copy made in the log folder for the zip, not the database in the
        // base folder.
        assertFalse(new File(logDir, "system.db").exists());
        // The crash log written during setUp is from today, so exactly one stays.
        assertEquals(1, logDir.listFiles((d, n) -> n.startsWith("crash-")).length);
    }

    @Test
    public void failedUploadKeepsTheLogs() throws Exception {
        // Port 1 on loopback refuses the connection, so the upload fails.
        LogUploader.baseUrl = "http://127.0.0.1:1";
        int before = server.logs.logs().size();
        submit("无网络");
        assertEquals(before, server.logs.logs().size());
        // After a failed upload nothing is deleted: both the old log and the database copy are
        // still there.
        assertTrue(oldLog.exists());
        assertTrue(new File(AppSettings.getInstance().getLogDir(), "system.db").exists());
    }

    @Test
    public void closeButtonClosesTheDialog() {
        TextView close = dialog.findViewById(R.id.cash_exit);
        // The button text is checked as well as its effect.
        assertEquals("关闭弹窗", close.getText().toString());
        close.performClick();
        assertTrue(dialog.isFinishing());
    }
}
