/*
 * Runs the import confirmation. On any button but cancel it resolves the row to a source folder
 * and a same-named target in the data directory. It rejects a source that already is that target
 * and compares free space with the map files' size. It then either creates the target and runs
 * CopyImportTask under a loading dialog, or asks via OverwriteDialogListener.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.FileUtils;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.io.FilenameFilter;

class ImportDialogListener extends DialogHelper.SafeClickListener {
    final FileItemClickListener itemListener;
    /**
     * This is the row index in the activity's itemList at tap time, and the lookups below expect
     * that list not to have been reloaded since.
     */
    final int position;

    ImportDialogListener(FileItemClickListener fileItemClickListener, int position) {
        itemListener = fileItemClickListener;
        this.position = position;
    }

    @Override
    public void onClickListener_try(View v, Dialog dialog) {
        dialog.dismiss();
        if (v.getId() == R.id.dialog_cancel) {

        } else {
            String oldPath = (String) itemListener.activity.itemList.get(position).get("path");
            String projectName = (String) itemListener.activity.itemList.get(position).get("name");
            // The target keeps the source folder's name, so data dir /sdcard/data and name parkA
            // give /sdcard/data/parkA.
            File newFile = new File(AppSettings.getInstance().getDataDir() + "/" + projectName);
            if (oldPath.equals(newFile.getAbsolutePath())) {
                Toast.makeText(itemListener.activity.context, "导入数据已存在", Toast.LENGTH_LONG).show();
                return;
            }

            File rootFile = new File(oldPath);

            File[] fs = rootFile.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // The extension is the text after the last dot. With no dot, lastIndexOf gives
                    // -1, so the whole name is compared and a file named just zdb also passes.
                    String str = filename.substring(filename.lastIndexOf(".") + 1);
                    if (str.toLowerCase().equals("zdb")) {
                        return true;
                    } else if (str.toLowerCase().equals("mzmap")) {
                        return true;
                    }

                    return false;
                }
            });
            // Only top-level zdb and mzmap files are summed, so subfolders and other files do not
            // count toward the space check.
            long fileSize = 0;
            for (File file : fs) {
                fileSize += file.length();
            }
            // getFreeSpace returns text that must parse as a long. With files of 3 and 5 units the
            // total is 8, and copying needs strictly more than 8 free.
            if (Long.parseLong(FileUtils.getFreeSpace()) > fileSize) {
                if (!newFile.exists()) {
                    newFile.mkdirs();
                    new LoadingTask(itemListener.activity, R.string.loading, false, new CopyImportTask(this, oldPath, newFile)).execute();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append((String) itemListener.activity.itemList.get(position).get("name")).append("在数据目录已存在，是否覆盖");
                    DialogHelper.getInstance();
                    DialogHelper.showCancelableMessage(itemListener.activity.context, AppConfig.appName, sb.toString(), false, new OverwriteDialogListener(this, newFile, oldPath));
                }
            } else {
                Toast.makeText(itemListener.activity, "存储空间不足", Toast.LENGTH_LONG).show();
            }
        }
    }
}
