/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it logs
 * the stack trace and writes it, with device info, to a uniquely named file in the app log
 * directory. It then closes the current project's workspace, shuts the application down and kills
 * the process. setup must run before any crash, because writeCrashLog reads the context that setup
 * stores.
 */
package cn.dradavo.mapzone.project;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.common.AppInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import geo.map.base.core.sdk.cache.map.MapCache;
import workspace.mapzone.WorkspaceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// 捕获全局异常，用于工程数据库未正常关闭
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Map<String, String> infos = new HashMap<String, String>();
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String logPath;

    private CrashHandler() {
    }

    /**
     * Created eagerly when the class loads, so getInstance always returns this same handler.
     */
    private static CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread arg0, Throwable ex) {
        RunLogger.log("进入全局异常捕捉：uncaughtException");
        String stackTraceString = Log.getStackTraceString(ex);
        RunLogger.log(stackTraceString);
        // The UUID suffix keeps file names distinct when two crashes share the same second-level
        // timestamp.
        String LOG_CRASH = AppSettings.getInstance().getLogDir() + "CrashLog_" + format.format(new Date(System.currentTimeMillis())) + "_" + UUID.randomUUID().toString()
                + ".log";
        writeCrashLog(LOG_CRASH, stackTraceString);
        // The workspace cached for the import directory is closed only when a directory is set and
        // the cached object is a WorkspaceImpl.
        if (AppSettings.getInstance().getImportDir() != null) {
            Object workspace = MapCache.getInstance().getWorkspace(AppSettings.getInstance().getImportDir());
            if (workspace instanceof WorkspaceImpl) {
                ((WorkspaceImpl) workspace).close();
            }
        }

        RunLogger.log("UncaughtExceptionHandlerImpl Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // Shutdown, then killProcess and exit(1), end the app instead of returning control to the
        // crashed thread.
        MapzoneApplication.getInstance().shutdownApp();
        System.gc();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 设置捕获全局异常
     *
     * @param context
     * @param logPath
     */
    public void setup(Context context, String logPath) {

        this.context = context;
        this.logPath = logPath;
        Thread.getDefaultUncaughtExceptionHandler();
        // Replaces any handler that was installed before this call.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void init(Context context) {
        // Passes on the logPath this instance already holds, which is null until setup has stored
        // one.
        setup(context, logPath);
    }

    /**
     * Creates missing parent directories, then writes the trace and the device info, each followed
     * by a newline. I/O failures are only printed, so the crash path still goes on to shutdown.
     */
    private void writeCrashLog(String path, String log) {
        FileWriter ffw = null;
        try {
            File f = new File(path);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            ffw = new FileWriter(f);
            ffw.append(log);
            ffw.append("\n");
            ffw.append(AppInfo.getDeviceInfo(context));
            ffw.append("\n");
        } catch (FileNotFoundException ffe) {
            ffe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (ffw != null) {
                try {
                    ffw.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }
}
