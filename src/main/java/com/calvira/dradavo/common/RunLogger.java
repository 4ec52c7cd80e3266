/*
 * Buffers log lines in a bounded in-memory queue and writes them from a background thread into
 * rotating files in a log directory. start() launches a LogWriter on the executor, and log() or
 * enqueueMessage() then put lines on the shared queue; both drop input while the running flag is
 * false. Before opening a timestamped file, the writer prunes old files by total size and count.
 * It rolls over to a new file once the current one passes the per-file byte limit, and stops once
 * the running flag is cleared. configure() replaces the dumper settings, which the next start()
 * hands to its writer.
 */
package com.calvira.dradavo.common;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 此类用于记录程序的运行日志。
 */
public class RunLogger {
    /**
     * Holds at most 5000 pending lines; put() blocks callers while the queue is full and the
     * writer falls behind.
     */
    private static final BlockingQueue<String> logQueue = new LinkedBlockingQueue<>(5000);
    public static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Default limits are 1000 MiB across all files, 50 files and 20 MiB (20,971,520 bytes) per
     * file, with the name prefix MZRunLog in the app's log directory.
     */
    public static LogDumper dumper = new LogDumper(AppSettings.getInstance().getLogDir(), 1000 * 1024 * 1024, 50, 20 * 1024 * 1024, "MZRunLog");
    /**
     * Shared by callers and the writer thread; clearing it ends the writer loop the next time the
     * loop condition is checked.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    private static boolean debug = false;

    /**
     * Queues msg exactly as given, without the thread and caller prefix or the trailing newline
     * that log() adds.
     */
    public static void enqueueMessage(String msg) {
        if (running.get()) {
            try {
                // Blocks while the queue is full; an interrupt while waiting drops the message.
                logQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (debug) {
                // 调试模式下同时输出到 Logcat，默认关闭。
                Log.d("MZStabilityTag", msg);
            }
        }
    }

    /**
     * 启动日志记录
     */
    public static void start() {
        Log.i("MZLog", "启动日志模块");
        // A repeated call while running returns here, so repeating the call one after another does
        // not launch a second writer.
        if (running.get())
            return;
        Log.i("MZLog", "执行启动日志模块");
        running.set(true);
        if (executor.isShutdown())
            executor = Executors.newCachedThreadPool();
        // The writer keeps the dumper it is given here, so a configure() made after this point
        // only takes effect at the next start().
        executor.execute(new LogWriter(dumper, logQueue));
    }

    public static void stop() {
        Log.i("MZLog", "关闭日志模块");
        // getAndSet clears the flag and reports whether it was set, so only the first stop() after
        // a start() gets past this line.
        if (!running.getAndSet(false))
            return;

        Log.i("MZLog", "执行关闭日志模块");
        running.set(false);
        // The empty strings wake a writer blocked in take() so that it rechecks the cleared flag.
        // Unlike put(), add() does not wait and throws IllegalStateException when the queue is at
        // capacity.
        logQueue.add("");
        logQueue.add("");
        // Interrupts the writer thread. After shutdown the executor rejects new tasks, so a later
        // start() replaces it with a new one.
        executor.shutdownNow();
    }

    public static void setDebug(boolean debug) {
        Log.i("MZLog", "setIsDebug( )");
        RunLogger.debug = debug;
    }

    /**
     * Only the dumper is replaced and mode is not read; the new settings reach a writer only when
     * start() next runs.
     */
    public static void configure(String mode, long maxSize, int maxNum, int oneFileMax, String writerName, String dir) {
        Log.i("MZLog", "buildLogDumper( )");
        dumper = new LogDumper(dir, maxSize, maxNum, oneFileMax, writerName);
    }

    public static void log(String msg) {
        Log.i("MZLog", "写入日志");
        if (!running.get())
            return;
        Thread t = Thread.currentThread();
        // The frame under this one is the logged method, on any runtime (a thread's stack trace
        // starts with the runtime's own frames: two on Android, one on the JVM, where index 3 ran
        // past the stack of a thread that logs from its run). Wrapping log in another helper
        // shifts the reported class and method.
        StackTraceElement stckElement = new Throwable().getStackTrace()[1];
        // Example: thread 12 logging "ok" from method bar of class Foo queues "[(12)Foo :
        // bar]>>ok\n".
        String log = "[(" + t.getId() + ")" + stckElement.getClassName() + " : " + stckElement.getMethodName() + "]>>" + msg + "\n";
        try {
            logQueue.put(log);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (debug) {
            // 调试模式下同时输出到 Logcat，默认关闭。
            Log.d("MZStabilityTag", log);
        }
    }

    public static boolean isRunning() {
        return running.get();
    }


    /**
     * 此类从指定BlockingQueue中读取日志数据，并写入文件。
     * 当当前日志文件超出一定大小时（maxFileSize），会新建另一个文件继续写入。
     * 当日志总大小超出一定大小时（maxTotalSize），或者日志文件总个数超出一定限制时（maxFiles），会删除老的日志文件。
     */
    static class LogWriter implements Runnable {
        private BlockingQueue<String> queue;
        private FileOutputStream output = null;
        /**
         * Bytes written to the current file, reset to zero after each rollover.
         */
        private long count = 0;
        private LogDumper config;

        public LogWriter(LogDumper config, BlockingQueue<String> queue) {
            this.config = config;
            this.queue = queue;
        }

        /**
         * Returns true once the file exists, creating it if needed. A create that returns false
         * sleeps one second before the next of up to 30 attempts, while an IOException retries at
         * once without sleeping.
         */
        private boolean ensureFileCreated(File file) {
            int tryTimes = 30; // 最多尝试30秒
            // 因为此处在独立的线程中执行，所以使用 while 循环尝试连续文件可用性是安全的。
            while (tryTimes-- > 0) {
                if (file.exists())
                    return true;
                try {
                    if(file.createNewFile()) {
                        break;
                    }
                    Thread.sleep(1000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return file.exists();
        }

        /**
         * Returns a stream on a file named by the dumper's timestamp, or null if that file could
         * not be created or opened. The stream is not opened in append mode, so the file starts
         * empty.
         */
        private FileOutputStream openNewLogFile(LogDumper config) {
            String fpath = config.nextFilePath();
            File f = new File(fpath);
            Log.i("MZLog", "创建日志文件：" + f);
            if (!ensureFileCreated(f))
                return null;
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Collects the regular files in the log directory whose names start with the prefix and
         * end in .mzlog. A missing directory, a plain file in its place or a failed listing yields
         * an empty list.
         */
        private List<LogFileInfo> listLogFiles(LogDumper config) {
            List<LogFileInfo> logFileList = new ArrayList<>();
            File logDirectory = new File(config.directory);
            if (!logDirectory.exists() || logDirectory.isFile())
                return logFileList;

            File[] subFiles = logDirectory.listFiles();
            if (subFiles == null)
                return logFileList;

            for (File f : subFiles) {
                if (f.isFile()) {
                    String fileName = f.getName();
                    if (fileName.startsWith(config.prefix) && fileName.endsWith(".mzlog")) {
                        logFileList.add(new LogFileInfo(f, f.lastModified(), f.length()));
                    }
                }
            }
            return logFileList;
        }

        @Override
        public void run() {
            Log.i("MZLog", "启动日志写入");
            // 清理工作，删除老的日志文件
            cleanOldLogs(config);
            // If the first file cannot be opened, the shared flag is cleared, which makes later
            // log calls no-ops until start() runs again.
            output = openNewLogFile(config);
            if (output == null) {
                Log.i("MZLog", "创建日志文件失败。");
                running.set(false);
                return;
            }
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // take() blocks until a line arrives; the empty strings queued by stop()
                    // release it so the loop condition is rechecked.
                    String message = queue.take();
                    // Encodes with the platform default charset, so count tracks encoded bytes
                    // rather than characters.
                    byte[] b = message.getBytes();
                    output.write(b);
                    count += b.length;
                    // Rollover is checked after the write, so a file can exceed maxFileSize by up
                    // to one message. With the 20 MiB limit, a file at 20,971,500 bytes that
                    // receives a 100-byte line closes at 20,971,600 bytes.
                    if (count > config.maxFileSize) {
                        Log.i("MZLog", "日志文件超出最大限制：" + config.maxFileSize);
                        output.flush();
                        output.close();
                        Log.i("MZLog", "日志文件正常关闭。");
                        output = openNewLogFile(config);
                        if (output == null) {
                            Log.i("MZLog", "创建日志文件失败。");
                            running.set(false);
                            // The pending lines are discarded because no open file remains to take
                            // them.
                            queue.clear();
                            return;
                        }
                        count = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 关闭失败时重试
            while (true) {
                try {
                    // The method returns only after flush and close have both succeeded.
                    output.flush();
                    output.close();
                    Log.i("MZLog", "日志文件正常关闭。");
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Deletes the oldest files first until the total size is below maxTotalSize and the file
         * count is below maxFiles. With 50 files under the size limit and maxFiles 50, one file is
         * removed so that 49 remain before run() opens the next one.
         */
        private void cleanOldLogs(LogDumper config) {
            List<LogFileInfo> logFileList = listLogFiles(config);
            if (logFileList == null || logFileList.isEmpty())
                return;

            long totalSize = totalSize(logFileList);
            if (totalSize < config.maxTotalSize
                    && logFileList.size() < config.maxFiles) {
                return;
            }

            RunLogger.sortByModified(logFileList);

            int retry = 0;
            int i = 0;
            while (true) {
                if (totalSize < config.maxTotalSize
                        && logFileList.size() < config.maxFiles) {
                    return;
                }

                if (i >= logFileList.size())
                    return;

                // Each pass takes the entry out of the list whether or not its delete succeeds, so
                // the size used in the count check shrinks either way, while totalSize drops only
                // on success.
                LogFileInfo lf = logFileList.remove(i);

                Log.i("MZLog", "删除日志文件：" + lf.file.getAbsolutePath());
                long cSize2 = lf.length;
                if (lf.file.delete()) {
                    retry = 0;
                    totalSize -= cSize2;
                } else {
                    if (++retry > 3) {
                        // try 3 times, else next one
                        i++;
                    }
                }
            }
        }


        /**
         * Sums each file's current on-disk length, not the length recorded when the directory was
         * listed.
         */
        private long totalSize(List<LogFileInfo> list) {
            long count2 = 0;
            for (LogFileInfo info : list) {
                count2 += info.file.length();
            }

            return count2;
        }

    }

    /**
     * Holds the directory, name prefix and size limits a writer uses, and builds the path for each
     * new log file.
     */
    public static class LogDumper {
        final String directory;
        // 日志文件总个数的最大限制
        private int maxFiles;
        private String prefix;
        //总日志的最大尺寸 （Byte）
        private long maxTotalSize;
        // 单个日志文件的最大尺寸限制 （Byte）
        public int maxFileSize;

        public LogDumper(String directory, long maxTotalSize, int maxFiles, int maxOneFile, String prefix) {
            this.directory = directory;
            this.maxTotalSize = maxTotalSize;
            this.maxFiles = maxFiles;
            this.maxFileSize = maxOneFile;
            this.prefix = prefix;
            // A null or empty prefix falls back to MZRunLog.
            if (TextUtils.isEmpty(prefix))
                this.prefix = "MZRunLog";
        }

        /**
         * Produces a name of the form prefix-yyyy-MM-dd-HH-mm-ss.mzlog inside the directory, so
         * two files opened within the same second get the same path.
         */
        public String nextFilePath() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String timeStr = sdf.format(new Date(System.currentTimeMillis()));
            String tempFileName = prefix + "-" + timeStr;
            return new File(directory, tempFileName + ".mzlog").getAbsolutePath();
        }
    }
    /**
     * Modification time and length of a log file, captured when the directory was listed.
     */
    private static class LogFileInfo {
        public LogFileInfo(File f, long l, long cSize) {
            file = f;
            lastModified = l;
            length = cSize;
        }

        public File file;
        public long lastModified;
        public long length;
    }

    /**
     * Sorts in place by ascending modification time, oldest first, which is the order in which
     * cleanOldLogs deletes files.
     */
    public static void sortByModified(List<LogFileInfo> lfList) {
        Collections.sort(lfList, new Comparator<LogFileInfo>() {
            @Override
            public int compare(LogFileInfo o1, LogFileInfo o2) {
                return compareLong(o1.lastModified, o2.lastModified);
            }

            public int compareLong(long x, long y) {
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });
    }
}
