/*
 * Keeps one process-wide SQLite connection to a per-user database file and hands out the DAOs that
 * use it. openDatabase builds the file name from the user name, closes a different open database
 * first, opens or creates the file and then runs the table creation steps. The DAOs are built once
 * with this manager and read getDatabase on each call, so they switch along with the connection.
 * reopenDatabase reopens the last path, and closeDatabase closes the connection only when it is
 * open.
 */
package com.zallabex.zmnmodule.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.database.dao.BusinessContentDao;
import com.zallabex.zmnmodule.database.dao.BusinessTemplateDao;
import com.zallabex.zmnmodule.database.dao.NoticeDao;
import com.zallabex.zmnmodule.database.dao.TaskContentDao;
import com.zallabex.zmnmodule.dao.xhuser.XhUserDao;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.File;
import java.io.IOException;

public class DatabaseManager {
    private static DatabaseManager instance;
    private SQLiteDatabase database;
    /**
     * These DAOs are created before any database is open, which is why BusinessContentDao fetches
     * the database from the manager on every call instead of keeping one.
     */
    private  XhUserDao cacheTable=new XhUserDao(this);
    private  BusinessTemplateDao contactDao= new BusinessTemplateDao(this);
    private BusinessContentDao businessContentDao=new BusinessContentDao(this);
    private NoticeDao configDao=new NoticeDao(this);
    private TaskContentDao settingDao = new TaskContentDao(this);


    private DatabaseManager() {
    }

    /**
     * TaskContentDao's table is not created here; openDatabase creates it through upgradeFrom only
     * when the file's version is below 1.
     */
    private void createTables() {
         cacheTable.createOrUpgradeTable();
        contactDao.createTable();
        businessContentDao.createTable();
        configDao.createTable();
    }

    private boolean isOpen() {
        return this.database != null && this.database.isOpen();
    }

    public static DatabaseManager getInstance() {
        // The null test is repeated inside the class lock so that threads racing on the first call
        // do not each construct a manager.
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * For the user name "u01" this gives "zmnu01.db"; isSameDatabase compares against the same
     * form.
     */
    public String buildDbFileName(String dbName) {
        return "zmn" + dbName + ".db";
    }

    public void openDatabase(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        // An open database with another file name is closed before the new file is opened. The
        // same name returns early without reopening.
        if (isOpen()) {
            // The same-user test checks whether the open file name is the one built for this name.
            if (isSameDatabase(userName)) {
                Log.d(PhoneUtil.label, "同名数据库,不需要操作");
                return;
            }

            Log.e(PhoneUtil.label, " 需要切换，请先close");
            closeDatabase();
        }

        final String dbName = buildDbFileName(userName);
        String mDbPath = AppSettings.getInstance().getBaseDir() + "/" + dbName;
        File file = new File(mDbPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        database = SQLiteDatabase.openOrCreateDatabase(mDbPath, null);
        // The version is read before createTables so that upgradeFrom sees the version the file
        // had when it was opened.
        int oldVersion = database.getVersion();
        createTables();
        if (oldVersion < 1) {
            upgradeFrom(oldVersion);
        }
    }

    /**
     * Compares file names only, so two paths in different directories with the same file name
     * count as the same database.
     */
    public boolean isSameDatabase(String userId) {
        return this.database != null
                && new File(this.database.getPath()).getName().equals(buildDbFileName(userId));
    }

    /**
     * Counts sqlite_master entries named tableName after trimming surrounding spaces. Any query
     * error is swallowed and reported as false.
     */
    public boolean tableExists(String tableName) {
        if (!isOpen()) {
            return false;
        }

        if (tableName == null) {
            return false;
        }

        Cursor cursor = null;
        boolean result = false;

        try {
            String sql = "select count(*) as c from Sqlite_master where type ='table' and name = ? ";
            cursor = database.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public XhUserDao getCacheTable() {
        return cacheTable;
    }

    public BusinessTemplateDao getContactDao() {
        return contactDao;
    }

    public BusinessContentDao getBusinessContentDao() {
        return businessContentDao;
    }

    public NoticeDao getConfigDao() {
        return configDao;
    }

    public TaskContentDao getSettingDao() {
        return settingDao;
    }

    /**
     * 重新连接之前使用的数据库
     */
    public void reopenDatabase() {
        // Reuses the path of the current connection, whether it is open or closed, and then runs
        // createTables. Unlike openDatabase, it neither reads the version nor calls upgradeFrom.
        String dbPath = "";
        if (database != null) {
            dbPath = database.getPath();
            if (TextUtils.isEmpty(dbPath)) {
                return;
            }

            closeDatabase();
        }

        File file = new File(dbPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        createTables();
    }

    private void upgradeFrom(int version) {
        if (version < 1) {
            settingDao.createTable();
        }
    }
    /**
     * 关闭数据库连接
     */
    public void closeDatabase() {
        if (!isOpen()) {
            return;
        }

        database.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
