/*
 * Background step of a first-time import. compute duplicates the chosen source folder into a
 * target directory that ImportDialogListener has just created. onResult passes the target path to
 * ProjectOpener2.openProjectAsync with mode 0. The overwrite case uses OpenProjectTask instead of
 * this class.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;

import cn.dradavo.mapzone.project.ProjectOpener2;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.TaskCallback;

import java.io.File;

/**
 * compute copies the chosen folder into the new target. onResult then opens the target as a
 * project, only when the copy finished.
 */
class CopyImportTask implements TaskCallback {
    final ImportDialogListener dialogListener;
    final String sourcePath;
    final File targetDir;

    CopyImportTask(ImportDialogListener importDialogListener, String oldPath, File newFile) {
        dialogListener = importDialogListener;
        sourcePath = oldPath;
        targetDir = newFile;
    }

    @Override
    public Object compute() throws Exception {
        dialogListener.itemListener.activity.copyFolderContents(sourcePath, targetDir.getAbsolutePath());
        // The copy has no value to hand on, because onResult rebuilds the path it needs from
        // targetDir.
        return null;
    }

    @Override
    public boolean onResult(Context context, Object data) {
        String sb = targetDir.getAbsolutePath();
        RunLogger.log("导入数据，打开工程");
        ProjectOpener2.openProjectAsync(context, sb, 0);
        return false;
    }

    @Override
    public void onDismissed(Context context) {

    }
}
