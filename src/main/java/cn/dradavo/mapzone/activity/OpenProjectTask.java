/*
 * Background step of the overwrite import. compute copies the source into the target that
 * OverwriteDialogListener has just deleted and recreated, reaching the activity through the
 * listener chain. onResult opens the target path with ProjectOpener2 in mode 0. Both paths are
 * read from the overwrite listener rather than kept here.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;

import cn.dradavo.mapzone.project.ProjectOpener2;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.TaskCallback;

class OpenProjectTask implements TaskCallback {
    final OverwriteDialogListener overwriteDialog;

    OpenProjectTask(OverwriteDialogListener overwriteDialogListener) {
        overwriteDialog = overwriteDialogListener;
    }

    @Override
    public Object compute() throws Exception {
        overwriteDialog.dialogListener.itemListener.activity.copyFolderContents(overwriteDialog.sourcePath, overwriteDialog.targetDir.getAbsolutePath());
        return null;
    }

    @Override
    public boolean onResult(Context context, Object data) {
        String absolutePath = overwriteDialog.targetDir.getAbsolutePath();
        RunLogger.log("导入数据覆盖，打开工程");
        ProjectOpener2.openProjectAsync(context, absolutePath, 0);
        return false;
    }

    @Override
    public void onDismissed(Context context) {

    }
}
