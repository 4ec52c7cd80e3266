package cn.dradavo.mapzone.project;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.map.data.CheckResult;

/**
 * The project property screen's data backup: the open workspace folder is copied, after its
 * database passes the integrity check, to the backup folder of the phone storage, the memory card
 * or an external (OTG) storage, as <workspace>_<yyyyMMddHHmmss>.
 */
public class BackupManager {

    /** The stamp of the last backup (yyyyMMddHHmmss as a number) in AppSettings. */
    public static final String LAST_BACKUP_TIME_KEY = "LAST_BACKUP_TIME";

    private final File phoneDir;
    private final File sdDir;
    private final File utgDir;

    /**
     * @param phoneRoot the phone storage's root
     * @param sdRoot    the memory card's root, empty when there is none
     */
    public BackupManager(String phoneRoot, String sdRoot, Context context) {
        String folder = new File(AppSettings.getInstance().getBaseDir()).getName() + "/备份";
        phoneDir = new File(phoneRoot, folder);
        sdDir = TextUtils.isEmpty(sdRoot) ? null : new File(sdRoot, folder);
        String utgRoot = null;
        for (String path : FileUtils.getStoragePaths(context)) {
            if (!path.equals(phoneRoot) && !path.equals(sdRoot)
                    && !path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                utgRoot = path;
                break;
            }
        }
        utgDir = utgRoot == null ? null : new File(utgRoot, folder);
    }

    public File getPhoneDir() {
        return phoneDir;
    }

    /** The memory card's backup folder; null when there is no card. */
    public File getSdDir() {
        return sdDir;
    }

    /** The external storage's backup folder; null when none is attached. */
    public File getUtgDir() {
        return utgDir;
    }

    public long getLastBackupTime() {
        return AppSettings.getInstance().getLong(LAST_BACKUP_TIME_KEY, 0);
    }

    /**
     * Backs the open workspace up to the place named by the mode (BACKUP_TO_ROOTPATH,
     * BACKUP_TO_SDPATH or BACKUP_TO_OTSPATH). 0 when done; otherwise what failed is in results.
     */
    public int backup(String mode, List<CheckResult> results) throws IOException {
        File targetDir = "BACKUP_TO_SDPATH".equals(mode) ? sdDir
                : "BACKUP_TO_OTSPATH".equals(mode) ? utgDir : phoneDir;
        if (targetDir == null) {
            results.add(new CheckResult("数据备份", "没有找到备份位置", -1));
            return -1;
        }
        String dataPath = ConfigManager.getInstance().getCurrentDataPath();
        if (!TextUtils.isEmpty(dataPath) && new File(dataPath).isFile()) {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(dataPath, null, SQLiteDatabase.OPEN_READONLY);
            try {
                if (!DatabaseChecker.getInstance().checkIntegrity(database, results)) {
                    return -2;
                }
            } finally {
                database.close();
            }
        }
        File workspace = new File(AppSettings.getInstance().getWorkspaceDir());
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        FileUtils.copyDirectory(workspace.getPath(), new File(targetDir, workspace.getName() + "_" + stamp).getPath(), null);
        AppSettings.getInstance().setLong(LAST_BACKUP_TIME_KEY, Long.parseLong(stamp));
        return 0;
    }
}
