package com.calvira.dradavo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvira.dradavo.Screens;
import com.calvira.dradavo.activity.UtilApplcation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = UtilApplcation.class)
public class SettingsAndRunLogTest {
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        settings = Screens.freshSettings();
    }

    @Test
    public void settingsKeepMapViewsPerMapAndTellListeners() {
        final List<String> changed = new ArrayList<>();
        settings.addListener((key, value) -> changed.add(key + "=" + value));
        settings.setMapKey("林班图");
        settings.setMapCenter(117.5, 39.2, 4490);
        settings.setMapScale(5000);
        settings.setMapKey("影像图");
        settings.setMapCenter(0, 0, 4490);
        assertArrayEquals(new double[]{0, 0, 0}, settings.getMapCenter(), 0);
        settings.setMapKey("林班图");
        assertArrayEquals(new double[]{117.5, 39.2, 4490}, settings.getMapCenter(), 0);
        assertEquals(5000, settings.getMapScale(), 0);
        assertTrue(changed.contains("林班图mapScale=5000.0"));
        assertEquals("117.5", RuntimeEnvironment.getApplication()
                .getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE).getString("林班图centerX", ""));
    }

    @Test
    public void loginNameExpiresAfterThirtyDays() {
        long day = 24L * 3600 * 1000;
        settings.setLoginName("ranger");
        settings.setLong("lastLoginTime", System.currentTimeMillis() - 29 * day);
        assertEquals("ranger", settings.getLoginName());
        settings.setLong("lastLoginTime", System.currentTimeMillis() - 30 * day - 1000);
        assertEquals("", settings.getLoginName());
        assertEquals("", settings.getPreferenceString("LOGIN_NAME_KEY"));
    }

    @Test
    public void loginPasswordIsNotKeptInPlainText() {
        settings.setLoginPassword("Pine#21");
        String kept = settings.getPreferenceString("LOGIN_PASSWORD_KEY");
        assertEquals(64, kept.length());
        assertFalse(kept.contains("Pine#21"));
    }

    /**
     * The run log is process-wide and a process starts it once (its stop ends the process): a writer an earlier test
     * started is let go, and the logger can be started again. A writer that still retries its file (up to 30 s, through
     * interrupts) is waited for: when it gives up it marks the logger stopped, the next start's too.
     */
    public static void letGoOfTheRunLog() throws InterruptedException {
        RunLogger.stop();
        RunLogger.executor = Executors.newCachedThreadPool();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("RunLogger$LogWriter"))) {
                thread.getKey().join(31_000);
            }
        }
    }

    @Test
    public void runLogRotatesItsFiles() throws Exception {
        File dir = new File(settings.getLogDir());
        letGoOfTheRunLog();
        RunLogger.configure("", 1024 * 1024, 10, 100, "MZRunLog", dir.getAbsolutePath());
        RunLogger.start();
        RunLogger.log("打开工程");
        for (int i = 0; i < 50 && dir.listFiles((d, n) -> n.startsWith("MZRunLog-")).length == 0; i++) {
            Thread.sleep(100);
        }
        // past 100 bytes the writer opens a new file; names carry the second, so the lines are a
        // second apart to give the next file a name of its own
        Thread.sleep(1100);
        RunLogger.log("保存数据 " + "x".repeat(120));
        Thread.sleep(1100);
        RunLogger.log("关闭工程");
        File[] files = new File[0];
        for (int i = 0; i < 50 && files.length < 2; i++) {
            Thread.sleep(100);
            files = dir.listFiles((d, n) -> n.matches("MZRunLog-\\d{4}(-\\d{2}){5}\\.mzlog"));
        }
        RunLogger.stop();
        letGoOfTheRunLog();
        Arrays.sort(files);
        assertEquals(2, files.length);
        String first = FileUtils2.readText(files[0]);
        assertTrue(first.contains("]>>打开工程\n"));
        assertTrue(first.contains("保存数据"));
    }

    /** A line names the method that logged it, also on a thread that logs straight from its run. */
    @Test
    public void aLineNamesTheMethodThatLoggedIt() throws Exception {
        File dir = new File(settings.getLogDir());
        letGoOfTheRunLog();
        RunLogger.configure("", 1024 * 1024, 10, 1024 * 1024, "MZRunLog", dir.getAbsolutePath());
        RunLogger.start();
        Throwable[] failed = new Throwable[1];
        Thread worker = new Thread() {
            @Override
            public void run() {
                RunLogger.log("后台登录");
            }
        };
        worker.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        worker.start();
        worker.join();
        String text = "";
        for (int i = 0; i < 50 && !text.contains("后台登录"); i++) {
            Thread.sleep(100);
            File[] files = dir.listFiles((d, n) -> n.startsWith("MZRunLog-"));
            text = files == null || files.length == 0 ? "" : FileUtils2.readText(files[0]);
        }
        RunLogger.stop();
        letGoOfTheRunLog();
        assertEquals(null, failed[0]);
        assertTrue(text, text.contains(worker.getClass().getName() + " : run]>>后台登录\n"));
    }
}
