/*
 * Static helpers that run replica database steps on an mzReplicaConnection. Callers open a
 * connection, run operations on it, and then close it. applyUpdate and clearTableStates each run
 * one table-state change inside a transaction. uploadTables attaches a file, reads client info for
 * each table into a replica, and then detaches the file. Each operation gets its own data manager
 * from mzReplicaFactory and destroys it in finally. After a successful run the manager's last
 * error text is copied into the shared errorMessage and, if it is not empty, appended to a log
 * file.
 */
package com.tornelor.utils;

import static com.calvira.dradavo.common.DebugLogger.LogForDebug;

import android.text.TextUtils;

import com.lorvetec.api.foundation.mzRunLog;
import com.lorvetec.api.replica.mzMCDBDataManager;
import com.lorvetec.api.replica.mzReplica;
import com.lorvetec.api.replica.mzReplicaConnection;
import com.lorvetec.api.replica.mzReplicaFactory;
import com.calvira.dradavo.common.AppSettings;
import com.tornelor.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReplicaTransactionHelper {

    /**
     * Holds the last error text from the most recent successful operation. writeErrorLog writes
     * whatever it holds at the moment of the call.
     */
    public static String errorMessage = "";

    /**
     * 打开数据库连接
     */
    public static mzReplicaConnection openConnection(String connectString, mzReplicaConnection connection) {
        // A new connection is created here every time, and callers must use the returned value.
        // Null means connect failed; the other helpers return false or do nothing when given null.
        connection = new mzReplicaConnection();
        // 打开工程连接
        if (!connection.connect(connectString)) {
            return null;
        }
        return connection;
    }

    // 将所有表状态更新为编辑状态
    public static boolean applyUpdate(mzReplicaConnection connection, String[] localInstance) {

        if (connection == null) {
            return false;
        }
        boolean bResult = false;
        mzMCDBDataManager dataManager = null;
        boolean InTransaction = false;
        try {
            dataManager = mzReplicaFactory.getDataManager();

            //开启事务
            LogForDebug("\u6267\u884c\u65b9\u6cd5BeginTransaction");
            // beginTransaction can return false. The work then runs without a transaction, and the
            // rollback and commit steps are skipped.
            InTransaction = dataManager.beginTransaction(connection);

            //更新所有表状态
            LogForDebug("\u6267\u884c\u65b9\u6cd5UpDateAllTableMtableStateToEditSimplify");
            bResult = dataManager.updateAllTableStateToEdit(connection);
            // On failure the open transaction is rolled back before returning false, so the commit
            // below is never reached.
            if (!bResult) {
                if (InTransaction)
                    dataManager.rollbackTransaction(connection);
                return false;
            }
            //提交事务
            if (InTransaction) {
                LogForDebug("\u6267\u884c\u65b9\u6cd5CommitTransaction");
                dataManager.commitTransaction(connection);
            }

            // Read only after a successful run. A non-empty text is logged here, but the method
            // still returns true.
            errorMessage = dataManager.getLastError();
            if (!TextUtils.isEmpty(errorMessage)) {
                writeErrorLog();
            }
            return true;
        } catch (Exception e) {
            if (InTransaction)
                dataManager.rollbackTransaction(connection);
            mzRunLog.log(e.toString());
            return false;
        } finally {
            // Runs on every exit path, including the early false returns, so each manager is
            // destroyed exactly once.
            if (dataManager != null) {
                dataManager.destroy();
            }
        }
    }

    /**
     * 清空表状态
     */
    public static boolean clearTableStates(mzReplicaConnection connection, String[] deletedStates) {
        if (connection == null) {
            return false;
        }
        boolean bResult = false;
        boolean InTransaction = false;
        mzMCDBDataManager dataManager = null;
        try {
            dataManager = mzReplicaFactory.getDataManager();

            //开启事务
            LogForDebug("\u6267\u884c\u65b9\u6cd5BeginTransaction");
            InTransaction = dataManager.beginTransaction(connection);

            //清空状态表
            if (deletedStates != null && deletedStates.length > 0) {

                LogForDebug("\u6267\u884c\u65b9\u6cd5DeleteAllTableMtableStateSimplify");
                bResult = dataManager.deleteAllTableMtableState(connection, 1);

                // A failed delete rolls back and returns false before the commit.
                if (!bResult) {
                    if (InTransaction) {
                        LogForDebug("\u6267\u884c\u65b9\u6cd5RollbackTransaction");
                        dataManager.rollbackTransaction(connection);
                    }
                    return false;
                }
            } else {

                LogForDebug("\u6267\u884c\u65b9\u6cd5DeleteAllTableMtableStateSimplify");
                bResult = dataManager.deleteAllTableMtableState(connection, 1);
                if (!bResult) {
                    if (InTransaction) {
                        LogForDebug("\u6267\u884c\u65b9\u6cd5RollbackTransaction");
                        dataManager.rollbackTransaction(connection);
                    }
                    return false;
                }
            }

            //提交事务
            if (InTransaction) {
                LogForDebug("\u6267\u884c\u65b9\u6cd5CommitTransaction");
                dataManager.commitTransaction(connection);
            }

            // As in applyUpdate, a non-empty last error is logged even though the call succeeds.
            errorMessage = dataManager.getLastError();
            if (!TextUtils.isEmpty(errorMessage)) {
                writeErrorLog();
            }
            return true;
        } catch (Exception e) {
            if (InTransaction)
                dataManager.rollbackTransaction(connection);
            mzRunLog.log(e.toString());
            return false;
        } finally {
            if (dataManager != null) {
                dataManager.destroy();
            }
        }
    }

    /**
     * 关闭数据库连接
     */
    public static void closeConnection(mzReplicaConnection connection) {
        // Null is ignored, so this can be called directly with the result of a failed
        // openConnection.
        if (connection == null) {
            return;
        }

        // 关闭工程连接
        connection.close();
        connection.destroy();
    }

    public static boolean uploadTables(mzReplicaConnection connection, String[] tables, String adupath, MessageListener messageListener) {
        mzReplica replica = null;
        mzMCDBDataManager dataManager = null;

        File file = new File(adupath);

        // The file is checked before the connection, so a missing file is reported to the listener
        // even when the connection is null.
        if (!file.exists()) {
            if (messageListener != null) {
                // The same text goes to onError with code 0 and to onMessage, prefixed with
                // ReplicaHelper.taskName.
                messageListener.onError(0, ReplicaHelper.taskName + ":" + "adu\u6587\u4ef6\u521b\u5efa\u5931\u8d25", null);
                messageListener.onMessage(ReplicaHelper.taskName + ":" + "adu\u6587\u4ef6\u521b\u5efa\u5931\u8d25", null);
            }
            return false;
        }

        if (connection == null) {
            return false;
        }

        try {
            boolean bResult = false;

            //创建Replica对象和数据管理对象
            replica = mzReplicaFactory.createReplica();
            dataManager = mzReplicaFactory.getDataManager();

            LogForDebug("\u6267\u884c\u65b9\u6cd5AttachTables");
            // The file is attached under the alias utmp_name. The per-table reads and the detach
            // below use that same alias.
            bResult = dataManager.attachTables(connection, adupath, "utmp_name");
            if (!bResult) {
                if (messageListener != null) {
                    messageListener.onError(0, ReplicaHelper.taskName + ":" + dataManager.getLastError() + " \u53ef\u80fd\u662f\u6570\u636e\u5e93\u88ab\u5360\u7528\uff0c\u8bf7\u91cd\u542f\u7a0b\u5e8f\u540e\u518d\u4e0a\u4f20", null);
                    messageListener.onMessage(ReplicaHelper.taskName + ":" + dataManager.getLastError() + " \u53ef\u80fd\u662f\u6570\u636e\u5e93\u88ab\u5360\u7528\uff0c\u8bf7\u91cd\u542f\u7a0b\u5e8f\u540e\u518d\u4e0a\u4f20", null);
                }
                return false;
            }

            // Each table's client info is read into the same replica object, and the loop
            // continues whatever each read returns. A null tables array throws here and ends in
            // the catch.
            for (String table : tables) {
                LogForDebug("\u6267\u884c\u65b9\u6cd5GetOneTableCurrentClientUInfoSimplify");

                dataManager.getOneTableClientInfo(connection, table, "utmp_name", replica);
            }

            // Detaching runs only after every table has been read. If it fails, the listener gets
            // the error and false is returned.
            bResult = dataManager.detachTables(connection, "utmp_name");
            if (!bResult) {
                if (messageListener != null) {
                    messageListener.onError(0, ReplicaHelper.taskName + ":" + dataManager.getLastError() + " \u53ef\u80fd\u662f\u6570\u636e\u5e93\u88ab\u5360\u7528\uff0c\u8bf7\u91cd\u542f\u7a0b\u5e8f\u540e\u518d\u4e0a\u4f20", null);
                    messageListener.onMessage(ReplicaHelper.taskName + ":" + dataManager.getLastError() + " \u53ef\u80fd\u662f\u6570\u636e\u5e93\u88ab\u5360\u7528\uff0c\u8bf7\u91cd\u542f\u7a0b\u5e8f\u540e\u518d\u4e0a\u4f20", null);
                }
                return false;
            }
            errorMessage = dataManager.getLastError();
            if (!TextUtils.isEmpty(errorMessage)) {
                writeErrorLog();
            }
            return true;
        } catch (Exception e) {
            // An exception returns false without notifying the listener or writing a log entry.
            return false;
        } finally {
            if (dataManager != null) {
                dataManager.destroy();
            }
        }
    }

    /**
     * Appends errorMessage and a CRLF to IncrementErrorLog.log, creating the file if it does not
     * exist. The path is plain concatenation, so getLogDir must end with a separator. IO errors
     * are only printed.
     */
    private static void writeErrorLog() {
        File file;
        try {
            file = new File(AppSettings.getInstance().getLogDir() + "IncrementErrorLog.log");
            if (!file.exists()) {
                file.createNewFile();
            }
            // The true argument opens the file in append mode, so earlier entries are kept.
            FileOutputStream outputStream = new FileOutputStream(file, true);
            outputStream.write(errorMessage.getBytes());
            outputStream.write("\r\n".getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
