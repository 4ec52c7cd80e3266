/*
 * Turns an ErrorRecord into a log file and, for type 2, opens CrashDialog on it. report rethrows
 * runtime exceptions untouched; otherwise it builds the text, writes it to the log directory and
 * passes the file name to the dialog, all on the calling thread. A failure while building or
 * writing is printed and no dialog appears.
 */
package com.calvira.dradavo.error;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.AppInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.common.FileUtils2;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class CrashReporter {

    private static String writeLogFile(String targetDir, String content) {
        String date = DateUtils.format("yyyy-MM-dd-HH-mm-ss");
        // Names look like crash-<uuid>-<date>.mzlog, and the UUID keeps two reports in the same
        // second apart. Only the name is returned, and CrashDialog joins it to the log directory.
        String fileName = "crash-" + UUID.randomUUID().toString() + "-" + date + ".mzlog";
        File file = new File(targetDir, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileUtils2.writeText(content, file.getAbsolutePath());
        return fileName;
    }

    public static void report(ErrorRecord record, final Context context) {
        if (record.exception instanceof RuntimeException) {
            // 系统异常，需要继续抛出
            throw (RuntimeException)record.exception;
        }
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String content = buildReport(context, record);
                return CrashReporter.writeLogFile(AppSettings.getInstance().getLogDir(), content);
            }
        };

        // 同步显示对话框
        FutureTask<String> future = new FutureTask<>(callable);
        // run executes the callable on this thread, so get does not wait; an exception inside it
        // surfaces as ExecutionException.
        future.run();
        try {
            String fileName = future.get();
            showCrashDialog(context, record, fileName);
        }
        catch (ExecutionException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static String buildReport(Context context, ErrorRecord record) {
        StringBuilder sb = new StringBuilder();
        String action = record.getAction();
        // The action line is skipped for an empty action, e.g. for a default ErrorRecord, whose
        // constructor sets the action to "".
        if (!TextUtils.isEmpty(action)) {
            sb.append("执行动作：");
            sb.append(action);
            sb.append("\n");
        }
        if (null != record.exception) {
            sb.append("错误信息：");
            sb.append("\n");
            sb.append(Log.getStackTraceString(record.exception));
            sb.append("\n");
        }
        sb.append("\n");
        sb.append(AppInfo.getDeviceInfo(context));
        sb.append("\n");
        return sb.toString();
    }

    private static void showCrashDialog(Context context, ErrorRecord record, String lastFile) {
        if (null == context) {
            return;
        }
        // A null record counts as type 2. Type 1 shows nothing, and any value other than 1 or 2
        // matches no case and also shows nothing.
        int errorType = null != record ? record.type : 2;
        switch (errorType) {
            case 1:
                break;
            case 2:
                // 显示错误界面
                CrashDialog.start(context, lastFile, "ENDTYPEFINISH", (null != record && !TextUtils.isEmpty(record.action) ? ("【" + record.action + "】，出现未知错误") : "操作出现未知错误") + "，很抱歉给您的使用带来不便！请输入出现此错误前的操作过程，点击提交错误信息，以帮助我们解决问题。\n如需要其它帮助，请联系技术支持人员。");
                break;
        }
    }

    /**
     * Data for one report: type 2 opens the dialog and type 1 only writes the log; the action
     * labels the report and the hint.
     */
    public static class ErrorRecord {
        private int type = 2;
        private String action = "功能";
        private Exception exception;

        public ErrorRecord() {
            // Overrides the field initialiser, so a default record has an empty action rather than
            // "功能".
            this(2, "");
        }

        public ErrorRecord(int type, String action) {
            this.type = type;
            this.action = action;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
