package cn.dradavo.mapzone.project;

import com.calvira.dradavo.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The handler the application installs for uncaught exceptions writes a crash log before the process ends. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionIsWrittenToACrashLog() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);
        // the handler ends the process (System.exit): here that exit is refused, after the log is written
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the field"));
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
            // the handler's shutdown stopped the run log, which the next test's start starts again
            com.calvira.dradavo.common.SettingsAndRunLogTest.letGoOfTheRunLog();
        }
        File[] logs = new File(AppSettings.getInstance().getLogDir()).listFiles((dir, name) -> name.startsWith("CrashLog_"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("boom in the field"));
    }
}
