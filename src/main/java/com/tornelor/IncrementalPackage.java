/*
 * Builds an incremental data package from a project database and leaves it as a zip file.
 * generateIncremental first checks that FS_SYN_COPYBACKTABLES exists, then settles the table list
 * and returns early unless one of the tables' _M change-tracking tables reports rows in state 0.
 * It then creates a package folder under the increment directory and has ReplicaTransactionHelper
 * write the changes into a new .zdb file. It registers the resulting _A/_U/_D base tables in
 * FL_SYS_DATAREG and copies in the referenced attachment files and the full contents of every
 * table listed in FS_SYN_COPYBACKTABLES. Finally it zips the folder, deletes it, and leaves the
 * zip path in zipPath for getZipPath.
 */
package com.tornelor;

import android.database.Cursor;
import android.text.TextUtils;

import com.lorvetec.api.replica.mzReplicaConnection;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.QueryCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.RunLogger;
import com.tornelor.utils.DbHelper;
import cn.dradavo.mapzone.project.FileUtils;
import com.tornelor.utils.ReplicaHelper;
import com.tornelor.utils.ReplicaTransactionHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/***
 * 数据包
 */

public class IncrementalPackage {


    //缓存下载文件夹
    String cacheDownDir;
    //缓存上传文件夹
    String cacheUpDir;
    //生成的ZDB文件夹
    String dataZdbDir;
    //生成的压缩包文件夹
    String dataUpZipDir;
    //增量包文件夹
    String incrementDir;

    /**
     * Progress receiver handed to ReplicaTransactionHelper.uploadTables; stays null when the
     * one-argument constructor is used.
     */
    private MessageListener listener;
    private Map<String, String> tableOidsMap = new HashMap<>();
    //附件文件夹名
    private String attachmentDirName = "附件";

    /**
     * Cleared to "" at the start of every generateIncremental call and set just before zipping, so
     * it names a finished zip only after that call returned 0.
     */
    private String zipPath;

    public String getZipPath() {
        return this.zipPath;
    }

    /**
     * Builds each working path as root plus a fixed subfolder with a trailing slash and creates
     * the folder; both constructors call this, so the fields are always set before generation.
     */
    private void initDirs(String root) {

        //缓存下载文件夹
        this.cacheDownDir = root + "/CacheDown/";
        FileUtils.createDirs(cacheDownDir);
        //缓存上传文件夹
        this.cacheUpDir = root + "/CacheUp/";
        FileUtils.createDirs(cacheUpDir);
        //生成的ZDB文件夹
        this.dataZdbDir = root + "/DataZDB/";
        FileUtils.createDirs(dataZdbDir);
        //生成的压缩包文件夹
        this.dataUpZipDir = root + "/DataUpZip/";
        FileUtils.createDirs(dataUpZipDir);
        //增量包目录
        this.incrementDir = root + "/增量/";
        FileUtils.createDirs(incrementDir);
    }

    //数据包下一个编号
    private int nextIndex(File outFile) {
        // Scans the plain files in outFile, reads the number after the third underscore up to the
        // last dot, and returns the highest plus one; for example "0_默认副本_U_3.zip" gives 3, so the
        // result is 4.
        int index = 0;
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        // Only files are parsed; package working folders are skipped, so in practice the finished
        // zip files decide the next number.
        File[] files = outFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) { // 目录下的文件或者文件夹，是文件则返回true
                return !file.isDirectory();
            }
        });

        if (files != null && files.length > 0) {
            for (File f : files) {
                String fileName = f.getName();
                try {
                    // Names with fewer than four underscore parts, no dot, or a non-numeric part
                    // throw here and are ignored by the empty catch.
                    String idx = fileName.split("_")[3];
                    idx = idx.substring(0, idx.lastIndexOf('.'));
                    int tempIdx = Integer.parseInt(idx);
                    if (tempIdx > index) {
                        index = tempIdx;
                    }
                } catch (Exception e) {
                }
            }
            // An empty folder returns 0, while a folder whose files all failed to parse returns 1,
            // because the increment is applied whenever any file exists.
            index += 1;
        }
        return index;
    }

    /**
     * Creates the working folders only; listener stays null.
     */
    public IncrementalPackage(String root) {
        initDirs(root);
    }


    /**
     * 初始化增量包
     *
     * @param root     工作根目录
     * @param listener 生成过程的消息监听
     */
    public IncrementalPackage(String root, MessageListener listener) {
        initDirs(root);

        // Stored for use by generateIncremental, which passes it on during the change upload.
        this.listener = listener;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3600, TimeUnit.SECONDS)
                .readTimeout(3600, TimeUnit.SECONDS)
                .writeTimeout(3600, TimeUnit.SECONDS)
                .build();
    }


    /***
     * 重置M表的记录状态
     * @param m_tabes
     */
    private void resetRecordState(String[] m_tabes) {

        // Uses the shared provider from ConfigManager, the same one generateIncremental works on,
        // so the reset hits the source project database.
        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();

        // Sets every row of each <table>_M to state 0; a table name without a matching _M table is
        // passed straight to execSql.
        for (int i = 0, tabCount = m_tabes.length; i < tabCount; i++) {
            dataProvider.execSql("UPDATE [" + m_tabes[i] + "_M] SET RecordState = 0");
        }
    }

    /**
     * 把附件加入的数据包中
     *
     * @param dbHelper 增量包数据库
     * @param outFile  增量包目录
     * @param zdbPath  源数据库路径
     */
    private void copyAttachments(DbHelper dbHelper, String cacheFlag, File outFile, String zdbPath) {
        //附件A
        if (dbHelper.hasTable("FS_DOCUMENT_A")) {
            // Works on the generated package database, reading every attachment row written into
            // it for added records.
            Cursor cursor = dbHelper.query("SELECT * FROM FS_DOCUMENT_A");
            StringBuilder sbOrigin = new StringBuilder();
            StringBuilder sbTarget = new StringBuilder();
            String parentPath = new File(zdbPath).getParent();
            String adjunctPath = "";
            String adjunctName = "";
            // Looks up the real spelling of the path and name columns case-insensitively; if
            // either is missing, the empty name passed to getColumnIndex does not match any
            // column.
            for (String colName : cursor.getColumnNames()) {
                if (colName.toUpperCase().equals("ADJUNCT_PATH")) {
                    adjunctPath = colName;
                }
                if (colName.toUpperCase().equals("ADJUNCT_NAME")) {
                    adjunctName = colName;
                }
            }
            // For each row the builders are cleared and rebuilt, so one pair of buffers serves
            // every attachment.
            while (cursor.moveToNext()) {
                sbOrigin.delete(0, sbOrigin.length());
                sbTarget.delete(0, sbTarget.length());
                String aPath = cursor.getString(cursor.getColumnIndex(adjunctPath));
                String aName = cursor.getString(cursor.getColumnIndex(adjunctName));
                //构建附件的原始路径
                sbOrigin.append(parentPath);
                sbOrigin.append("/");
                sbOrigin.append(attachmentDirName);
                sbOrigin.append("/");
                sbOrigin.append(aPath);
                sbOrigin.append("/");
                sbOrigin.append(aName);
                // Source is <folder of zdbPath>/附件/<ADJUNCT_PATH>/<ADJUNCT_NAME>; for example
                // zdbPath /p/ProjA/data.zdb with "img" and "a.jpg" gives /p/ProjA/附件/img/a.jpg.
                File file = new File(sbOrigin.toString());
                //构建附件的目标路径
                sbTarget.append(outFile.getAbsolutePath());
                sbTarget.append("/" + attachmentDirName + "/");
                sbTarget.append(aPath);
                sbTarget.append("/");
                sbTarget.append(aName);
                // The target mirrors the same relative path under the package folder, giving
                // <outFile>/附件/img/a.jpg for the example above.
                File des = new File(sbTarget.toString());
                Boolean b = true;
                // Rows whose file is absent are skipped without any error, so the package can hold
                // attachment rows without files.
                if (file.exists()) {
                    FileUtils.copyFile(file, des, b);
                }
            }
            cursor.close();
        }

        //附件U
        if (dbHelper.hasTable("FS_DOCUMENT_U")) {
            Cursor cursor = dbHelper.query("SELECT * FROM FS_DOCUMENT_U");
            StringBuilder sbOrigin = new StringBuilder();
            StringBuilder sbTarget = new StringBuilder();
            String parentPath = new File(zdbPath).getParent();
            while (cursor.moveToNext()) {
                sbOrigin.delete(0, sbOrigin.length());
                sbTarget.delete(0, sbTarget.length());
                // Unlike the _A branch, the update table is read with the exact upper-case column
                // names.
                String aPath = cursor.getString(cursor.getColumnIndex("ADJUNCT_PATH"));
                String aName = cursor.getString(cursor.getColumnIndex("ADJUNCT_NAME"));

                //构建附件的原始路径
                sbOrigin.append(parentPath);
                sbOrigin.append("/");
                sbOrigin.append(attachmentDirName);
                sbOrigin.append("/");
                sbOrigin.append(aPath);
                sbOrigin.append("/");
                sbOrigin.append(aName);
                File file = new File(sbOrigin.toString());
                //构建附件的目标路径
                sbTarget.append(outFile.getAbsolutePath());
                sbTarget.append("/" + attachmentDirName + "/");
                sbTarget.append(aPath);
                sbTarget.append("/");
                sbTarget.append(aName);
                File des = new File(sbTarget.toString());
                Boolean b = true;
                if (file.exists()) {
                    FileUtils.copyFile(file, des, b);
                }
            }
            cursor.close();
        }
    }

    /**
     * 列出库中以_A、_U、_D结尾的表对应的基础表名（去重）
     */
    private List<String> listTableNames(String dbPath) {
        // Opens its own helper on the given file and closes it before returning.
        DbHelper dbHelper = new DbHelper(dbPath);
        List<String> result = new ArrayList<>();
        String[] allNames = dbHelper.getTableNames();
        for (String name : allNames) {
            // Names shorter than two characters cannot carry a suffix and are skipped.
            if (name.length() < 2) {
                continue;
            }
            String lastTwo = name.substring(name.length() - 2);
            // The suffix test is case-insensitive, so "ROAD_A", "ROAD_u" and "ROAD_D" all reduce
            // to "ROAD".
            if (lastTwo.toUpperCase().equals("_A")
                    || lastTwo.toUpperCase().equals("_U")
                    || lastTwo.toUpperCase().equals("_D")) {
                // Duplicates are removed with a linear search, keeping the first-seen order;
                // ROAD_A, ROAD_U and ROAD_D add a single "ROAD".
                name = name.substring(0, name.length() - 2);
                boolean bFind = false;
                for (String existName : result) {
                    if (existName.equals(name)) {
                        bFind = true;
                        break;
                    }
                }

                if (!bFind) {
                    result.add(name);
                }
            }
        }
        dbHelper.close();
        return result;
    }

    /**
     * 生成增量包，包名自动生成
     *
     * @param dbPath     源数据库路径
     * @param copyTables 需要生成增量的表，为null时从配置表读取
     * @param mode       1 表示删除历史增量包并按时间命名
     */
    public int generateIncremental(String dbPath, String[] copyTables, int mode) {
        // Passes an empty name, so the package is numbered automatically by nextIndex unless mode
        // 1 replaces the name with a timestamp.
        return this.generateIncremental("", dbPath, copyTables, mode);
    }

    /**
     * 生成增量包
     *
     * @param packageName 增量包名称，为空时自动编号
     * @param dbPath      源数据库路径
     * @param copyTables  需要生成增量的表，为null时从配置表读取
     * @param mode        1 表示删除历史增量包并按时间命名
     * @return 0 成功；-6 缺少FS_SYN_COPYBACKTABLES表；-3 无变更或生成失败；-2 无法打开连接；-5 打包失败
     */
    public int generateIncremental(String packageName, String dbPath, String[] copyTables, int mode) {
        // Reset first so a failed or early-returning call never leaves the previous run's zip path
        // visible.
        zipPath = "";
        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
        // Checks sqlite_master of the provider's database; the count comes back as text under the
        // alias c and is parsed.
        int tableNumber = Integer.parseInt(dataProvider.query("select count(*) as c from Sqlite_master where type ='table' and name ='FS_SYN_COPYBACKTABLES' ").getRow(0).getValue("c"));
        if (tableNumber == 0) {
            return -6;
        }
        RunLogger.log("生成增量包:FS_SYN_COPYBACKTABLES存在");
        // Without an explicit list, every column of every row from the replica helper's
        // copy-tables table becomes a table name, with nulls turned into "".
        if (copyTables == null) {
            final List<String> tempCopyTables = new ArrayList<>();
            dataProvider.rawQuery(new QueryCallback() {
                @Override
                public void onCursor(Cursor cursor) {

                }

                @Override
                public void onNativeCursor(UniNativeDBCursor uniNativeDBCursor) {
                    // An empty result leaves the list empty, so the change check below finds
                    // nothing and the call returns -3.
                    if (uniNativeDBCursor.isEmpty()) {
                        return;
                    }
                    String[] colNames = uniNativeDBCursor.getColumnNames();
                    int colLength = colNames.length;
                    while (uniNativeDBCursor.moveToNext()) {
                        String value = "";
                        for (int i = 0; i < colLength; i += 1) {
                            String colName = colNames[i].toLowerCase();
                            value = uniNativeDBCursor.getString(i);

                            if (value == null) {
                                value = "";
                            }
                            tempCopyTables.add(value);
                        }
                    }

                }
            }, "select " + ReplicaHelper.COPY_TABLES_COLUMN + " from " + ReplicaHelper.COPY_TABLES_TABLE);

            String[] copyTablesRef = new String[tempCopyTables.size()];
            for (int k = 0; k < tempCopyTables.size(); k += 1) {
                copyTablesRef[k] = tempCopyTables.get(k);

            }
            copyTables = copyTablesRef;
        }
        RunLogger.log("生成增量包:" + "获得生成增量表" + copyTables.toString());
        //恢复需要变更的记录
        for (int i = 0, tabCount = copyTables.length; i < tabCount; i++) {
            // Puts every row of each _M table back into state 0 before the change check below.
            dataProvider.execSql("UPDATE [" + copyTables[i] + "_M] SET RecordState = 0");
        }
        boolean bChange = false;
        //在循环检测到存在需要增量的记录时直接退出
        for (String tabName : copyTables) {
            // The scan stops at the first table that reports at least one state-0 row; a count
            // that cannot be parsed counts as 0.
            if (dataProvider.query("select count(*) as c from Sqlite_master where type ='table' and name ='" + tabName + "_M' ").getCount() > 0) {
                QueryResult queryResult = dataProvider.query("SELECT count(*) FROM [" + tabName + "_M] where RecordState='0'");
                int aa = 0;
                try {
                    aa = Integer.parseInt(queryResult.getRow(0).getValue("count(*)"));
                } catch (Exception e) {

                }
                if (aa > 0) {
                    bChange = true;
                    break;
                }
            }
        }
        // -3 here means no change was found; the same code is used later when the upload fails.
        if (!bChange) {
            return -3;
        }
        RunLogger.log("生成增量包:m表不为空 需要生成增量");
        // Packages are grouped per project folder; dbPath /p/ProjA/data.zdb gives
        // <incrementDir>/ProjA/.
        File outFile = new File(incrementDir + "/" + new File(dbPath).getParentFile().getName() + "/");
        // An empty or null name becomes "0_默认副本_U_<n>", whose fourth underscore part is the number
        // that nextIndex later reads back.
        if (TextUtils.isEmpty(packageName)) {
            packageName = "0_默认副本_U_" + nextIndex(outFile);
        }

        // Mode 1 replaces any given name with <project>增量包_<yyyyMMddHHmmss> and wipes every
        // earlier package of this project before recreating the folder.
        if (mode == 1) {
            packageName = new File(dbPath).getParentFile().getName() + "增量包_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            //删除所有历史增量包
            deleteRecursive(outFile);
            outFile.mkdirs();
        }
        // Working folder <outFile>/<packageName>/ that holds the .zdb and attachments until
        // zipping.
        File tarFile = new File(outFile.getAbsolutePath() + File.separator + packageName + File.separator);
        if (!tarFile.exists()) {
            tarFile.mkdirs();
        }

        // The package database is named like its folder, e.g. .../ProjA/0_默认副本_U_4/0_默认副本_U_4.zdb;
        // a failure to create the empty file is only printed.
        String zdbFile = tarFile.getAbsolutePath() + File.separator + packageName + ".zdb";
        File zdbFileF = new File(zdbFile);
        try {
            zdbFileF.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Mode 1 keeps change rows but resets them to state 0; other modes delete rows already
        // marked 1. The same choice is repeated after zipping.
        if (mode == 1) {
            //恢复需要变更的记录
            resetRecordState(copyTables);
        } else {
            //删除需要变更的记录
            deleteMarkedRecords(copyTables);
        }
        RunLogger.log("生成增量包:删除标记为1的记录");
        // Opened on the source database; on success it is closed in the finally block only after
        // the try below is entered.
        mzReplicaConnection srcConn = ReplicaTransactionHelper.openConnection(dbPath, null);
        // On failure only the direct children of the working folder and then the folder are
        // deleted before returning -2.
        if (srcConn == null) {
            for (File f : tarFile.listFiles()) {
                f.delete();
            }
            tarFile.delete();

            return -2;
        }
        RunLogger.log("生成增量包:內核开启数据库连接");
        //记录数据变更记录
        boolean bResult = ReplicaTransactionHelper.uploadTables(srcConn, copyTables, zdbFile, this.listener);


        // The uploader reports failure with false; the same folder cleanup runs and -3 is
        // returned.
        if (!bResult) {
            for (File f : tarFile.listFiles()) {
                f.delete();
            }
            tarFile.delete();
            return -3;
        }

        RunLogger.log("生成增量包:生成adu文件");
        //登记差异表
        List<String> diffTables = listTableNames(zdbFile);

        // Registers each changed base table found in the new .zdb, so this must run after
        // uploadTables has created the _A/_U/_D tables.
        writeDataRegistry(zdbFile, diffTables);
        DbHelper zdbDbHelper = new DbHelper(zdbFile);
        // The source database path locates the attachment files and the working folder receives
        // the copies.
        copyAttachments(zdbDbHelper, new File(dbPath).getParentFile().getName(), tarFile, dbPath);
        RunLogger.log("生成增量包:生成附件包");
        try {
            final List<String> tempCopyTables = new ArrayList<>();
            // Every column value of FS_SYN_COPYBACKTABLES.C_TABLENAME rows is collected, and each
            // named table is copied whole into the package.
            dataProvider.rawQuery(new QueryCallback() {
                @Override
                public void onCursor(Cursor cursor) {

                }

                @Override
                public void onNativeCursor(UniNativeDBCursor uniNativeDBCursor) {
                    if (uniNativeDBCursor.isEmpty()) {
                        return;
                    }
                    String[] colNames = uniNativeDBCursor.getColumnNames();
                    int colLength = colNames.length;
                    while (uniNativeDBCursor.moveToNext()) {
                        String value = "";
                        for (int i = 0; i < colLength; i += 1) {
                            value = uniNativeDBCursor.getString(i);
                            if (value == null) {
                                value = "";
                            }
                            tempCopyTables.add(value);
                        }
                    }

                }
            }, "SELECT C_TABLENAME FROM FS_SYN_COPYBACKTABLES");
            for (String tableName : tempCopyTables) {
                copyTableData(dataProvider, zdbDbHelper, tableName);
            }
            // Closed and set to null so the finally block does not close it again on success.
            zdbDbHelper.close();
            zdbDbHelper = null;

            RunLogger.log("生成增量包:添加FS_SYN_COPYBACKTABLES表");
            // The zip sits beside the working folder, e.g. <incrementDir>/ProjA/0_默认副本_U_4.zip,
            // which is the file nextIndex parses on the next run.
            zipPath = outFile.getAbsolutePath() + "/" + tarFile.getName() + ".zip";
            //生成压缩包
            FileUtils.zip(tarFile.getAbsolutePath(), zipPath);
            // Second pass over the change states, now that the package holds the captured changes.
            if (mode == 1) {
                //恢复需要变更的记录
                resetRecordState(copyTables);
            } else {
                //删除需要变更的记录
                deleteMarkedRecords(copyTables);
            }
            // Only the zip remains in the project folder after success.
            FileUtils2.deleteDir(tarFile.getAbsolutePath());
            return 0;
        } catch (Exception e) {
            //失败时删除增量包目录
            for (File f : tarFile.listFiles()) {
                f.delete();
            }
            tarFile.delete();

            // Before returning -5, the connection and table list are handed to
            // ReplicaTransactionHelper.applyUpdate.
            ReplicaTransactionHelper.applyUpdate(srcConn, copyTables);
            return -5;
        } finally {
            // Runs on success and on failure inside the try, releasing the replica connection in
            // the order close, destroy, then the helper's own closeConnection.
            if (srcConn != null) {
                srcConn.close();
                srcConn.destroy();
                ReplicaTransactionHelper.closeConnection(null);
            }
            // Still set only when an exception skipped the explicit close above.
            if (zdbDbHelper != null) {
                zdbDbHelper.close();
            }
        }
    }

    /**
     * Recreates one table of the provider's database inside the package database and copies all
     * its rows there.
     */
    private void copyTableData(final DataProvider dataProvider, final DbHelper zdbDbHelper, final String tableName) {
        final List<String> columns = new ArrayList<String>();
        final List<String> columnTypes = new ArrayList<String>();
        dataProvider.rawQuery(new QueryCallback() {
            @Override
            public void onCursor(Cursor cursor) {

            }

            @Override
            public void onNativeCursor(UniNativeDBCursor uniNativeDBCursor) {
                if (uniNativeDBCursor.isEmpty()) {
                    return;
                }

                String[] colNames = uniNativeDBCursor.getColumnNames();
                int colLength = colNames.length;
                while (uniNativeDBCursor.moveToNext()) {
                    String value = "";
                    for (int i = 0; i < colLength; i += 1) {
                        String colName = colNames[i];
                        value = uniNativeDBCursor.getString(i);
                        if (value == null) {
                            value = "";
                        }
                        if ("name".equals(colName)) {
                            columns.add(value);
                        } else if ("type".equals(colName)) {
                            columnTypes.add(value);
                        }
                    }
                }
            }
        }, "PRAGMA table_info([" + tableName + "])");
        int i = 0;
        String colDef = "";
        int colCount = columns.size();
        // Joins the columns into "NAME TYPE ," pairs with no comma after the last one; columns A
        // TEXT and B INT give "A TEXT ,B INT ".
        while (i < colCount) {
            if (i == colCount - 1) {
                colDef = colDef + columns.get(i) + " " + columnTypes.get(i) + " ";
            } else {
                colDef = colDef + columns.get(i) + " " + columnTypes.get(i) + " ,";
            }
            i += 1;
        }
        // The table is created without keys or constraints, and with no columns collected the
        // definition is empty.
        zdbDbHelper.execSql("CREATE TABLE [" + tableName + "](" + colDef + ");");

        final List<String> insertSqls = new ArrayList<String>();
        // All rows are turned into INSERT statements in memory first and executed only after the
        // read completes.
        dataProvider.rawQuery(new QueryCallback() {
            @Override
            public void onCursor(Cursor cursor) {
            }


            @Override
            public void onNativeCursor(UniNativeDBCursor uniNativeDBCursor) {
                if (uniNativeDBCursor.isEmpty()) {
                    return;
                }

                String[] colNames = uniNativeDBCursor.getColumnNames();
                int colLength = colNames.length;
                while (uniNativeDBCursor.moveToNext()) {
                    String colNamesWithout = "";
                    String colValuesWithout = "";
                    int i;
                    String header = "";
                    String value = "";
                    for (i = 0; i < colLength; i += 1) {
                        header = colNames[i];
                        value = uniNativeDBCursor.getString(i);
                        if (value == null) {
                            value = "";
                        }
                        // Embedded quotes are doubled for the SQL literal; O'Brien becomes
                        // 'O''Brien'. Every value is written as a quoted string and nulls become
                        // ''.
                        value = value.replace("'", "''");
                        if (i == colLength - 1) {
                            colNamesWithout = colNamesWithout + "'" + header + "'";
                            colValuesWithout = colValuesWithout + "'" + value + "'";
                        } else {
                            colNamesWithout = colNamesWithout + "'" + header + "',";
                            colValuesWithout = colValuesWithout + "'" + value + "',";
                        }
                    }
                    // Column names are written in single quotes, for example INSERT INTO T
                    // ('A','B') VALUES ('1','x').
                    insertSqls.add("INSERT INTO " + tableName + " (" + colNamesWithout + ") VALUES (" + colValuesWithout + ")");
                }
            }
        }, "SELECT * FROM [" + tableName + "];");

        // Statements run one by one through the package helper in row order.
        for (String sql : insertSqls) {
            zdbDbHelper.execSql(sql);
        }

    }

    //删除文件夹
    private boolean deleteRecursive(File fileOrDirectory) {
        // Deletes children depth-first and returns false at the first child that cannot be
        // removed, leaving the rest in place.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
                if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
                    return false;
                }

        }

        // A plain file, or a directory emptied above, is removed here; the result tells whether
        // this entry is gone.
        boolean result = fileOrDirectory.delete();

        return result;
    }


    //删除m表中变更的记录
    private void deleteMarkedRecords(String[] tables) {

        DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();

        for (int i = 0, tabCount = tables.length; i < tabCount; i++) {
            String tabName = tables[i];
            // Removes only rows marked 1 from each _M table; other states stay.
            String strDeleteM = "delete from [" + tabName + "_M] where RecordState = 1";
            dataProvider.execSql(strDeleteM);

        }

    }

    /**
     * 在表中添加变更的表明细
     *
     * @param zdbPath
     * @param diffTables
     */
    private void writeDataRegistry(String zdbPath, List<String> diffTables) {
        // Opens the package database separately from any other helper and closes it at the end.
        DbHelper dbHelper = new DbHelper(zdbPath);
        String sql = "CREATE TABLE [FL_SYS_DATAREG](OBJECTID INT64,I_GROUPNAME VARCHAR(50),I_VERSION INT64,S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),S_SERVICEID VARCHAR(50),S_CONNECTIONID VARCHAR(50),S_TABLEALIASNAME VARCHAR(50));";
        dbHelper.execSql(sql);
        for (String tableName : diffTables) {
            // Only the table id and name are filled, both with the base name; the other registry
            // columns are left NULL.
            sql = "INSERT INTO [FL_SYS_DATAREG] (S_TABLEID,S_TABLENAME) VALUES ('" + tableName + "','" + tableName + "')";
            dbHelper.execSql(sql);
        }

        dbHelper.close();
    }

}
