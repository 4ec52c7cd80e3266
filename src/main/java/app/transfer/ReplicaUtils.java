/*
 * Static helpers around a replica connection to an SQLite path: open it, build incremental change
 * data for a list of tables, and close it. generateIncremental attaches the log file under the
 * alias "utmp_name", reads each table against it, then detaches.
 */
package app.transfer;

import com.lorvetec.api.replica.mzMCDBDataManager;
import com.lorvetec.api.replica.mzReplica;
import com.lorvetec.api.replica.mzReplicaConnection;
import com.lorvetec.api.replica.mzReplicaFactory;
import com.calvira.dradavo.common.RunLogger;

import java.io.File;

/***
 * 生成增量文件帮助类
 */

public class ReplicaUtils {

    /**
     * 打开连接，返回该连接
     *
     * @param sqlitePath sqlite文件夹路径
     */
    public static mzReplicaConnection openConnection(String sqlitePath, mzReplicaConnection mConnection) {
        // The incoming argument is overwritten, so the caller's variable is not updated; only the
        // return value carries the connection, or null when connect fails.
        mConnection = new mzReplicaConnection();
        boolean bRet = mConnection.connect(sqlitePath);
        if (!bRet) {
            return null;
        } else {
            return mConnection;
        }
    }

    /**
     * 关闭连接
     */
    public static void closeConnection(mzReplicaConnection mConnection) {
        // A null connection is accepted, so the null result of a failed openConnection can be
        // passed straight in.
        if (mConnection == null) {
            return;
        }
        mConnection.close();
        mConnection.destroy();
    }

    /**
     * 生成增量
     *
     * @param conn     连接
     * @param table    需要生成的表名称列表
     * @param userTime 更新日志文件路径
     */
    public static boolean generateIncremental(mzReplicaConnection conn, String[] table, String userTime) {
        // Returns false if the file at userTime is missing, conn is null, attach or detach fails,
        // or anything throws; it returns true only after a successful detach.
        boolean bRet1 = false, bRet2 = false;

        File file = new File(userTime);
        if (!file.exists()) {
            RunLogger.log("增量生成失败");
            return false;
        }

        mzMCDBDataManager manager = null;

        if (conn == null) {
            return false;
        }
        try {
            mzReplica upLog = mzReplicaFactory.createReplica();
            manager = mzReplicaFactory.getDataManager();
            RunLogger.log("执行方法AttachTables");
            bRet1 = manager.attachTables(conn, userTime, "utmp_name");
            if (!bRet1) {
                RunLogger.log("增量生成失败");
                return false;
            }
            // The per-table call reads each table against the attached alias, in array order. Its
            // result is not checked, so only attach and detach decide success.
            for (int i = 0; i < table.length; i++) {
                RunLogger.log("执行方法GetOneTableCurrentClientUInfoSimplify");
                manager.getOneTableClientInfo(conn, table[i], "utmp_name", upLog);
            }
            RunLogger.log("执行方法DetachTables");

            bRet2 = manager.detachTables(conn, "utmp_name");
            if (!bRet2) {
                RunLogger.log("增量生成失败");
                return false;
            }
            RunLogger.log("增量生成成功");
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every exit, including the early returns inside try, so the data manager is
            // destroyed once per call.
            if (manager != null) {
                manager.destroy();
            }
        }
        return true;
    }
}
