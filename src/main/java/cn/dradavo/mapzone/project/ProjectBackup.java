package cn.dradavo.mapzone.project;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.map.data.CheckResult;

/**
 * Backs up the map document of a project before it is loaded (and before its data may be
 * upgraded): a copy named by the day goes to the backup folder.
 */
public class ProjectBackup {
    private static final ProjectBackup instance = new ProjectBackup();

    public static ProjectBackup getInstance() {
        return instance;
    }

    /**
     * Returns false, with the failure added to results, when the copy can't be made; an existing
     * copy of the day is kept unless overwrite is set.
     */
    public boolean backup(Context context, String mzmapPath, List<CheckResult> results, boolean overwrite) {
        File source = new File(mzmapPath);
        File backupDir = new File(AppSettings.getInstance().getBackupDir());
        String stamp = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File target = new File(backupDir, stamp + "_" + source.getName());
        if (target.exists() && !overwrite) {
            return true;
        }
        try {
            if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
                throw new IOException("can't create " + backupDir);
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            results.add(new CheckResult("数据备份失败", e.toString(), -1));
            return false;
        }
    }
}
