/*
 * Handles the replace prompt shown when the import target already exists. Cancel only closes the
 * dialog. Any other button deletes the target tree, recreates the folder, and runs OpenProjectTask
 * under a loading dialog to copy and then open the project.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.project.FileUtils;

import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;

class OverwriteDialogListener extends DialogHelper.SafeClickListener {
    final ImportDialogListener dialogListener;
    final File targetDir;
    final String sourcePath;

    OverwriteDialogListener(ImportDialogListener importDialogListener, File newFile,
                            String oldPath) {
        dialogListener = importDialogListener;
        targetDir = newFile;
        sourcePath = oldPath;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) {
        dialog.dismiss();
        if (v.getId() == R.id.dialog_cancel) {

        } else {
            FileUtils.deleteFile(targetDir.getAbsolutePath());
            // The folder is recreated right after deletion, so OpenProjectTask starts from an
            // existing but emptied target.
            targetDir.mkdirs();
            new LoadingTask(dialogListener.itemListener.activity, R.string.loading, false, new OpenProjectTask(this)).execute();
        }
    }
}
