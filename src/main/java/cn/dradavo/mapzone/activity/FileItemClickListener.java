/*
 * Handles taps in the activity's folder list by reading the tapped row back from itemList. A plain
 * folder is opened with loadDirectory. A folder marked as importable map data raises a cancelable
 * confirmation whose ImportDialogListener keeps the row position. Rows with any other icon are
 * ignored.
 */
package cn.dradavo.mapzone.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;

import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.Map;

class FileItemClickListener extends ItemClickListener {
    final OpenOtherMapActivity activity;

    FileItemClickListener(OpenOtherMapActivity openOtherMapActivity) {
        this.activity = openOtherMapActivity;
    }

    @Override
    public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
        // The icon resource id set by loadDirectory doubles as the row type, and position indexes
        // the same itemList the adapter shows.
        int itemImage = (Integer) activity.itemList.get(position).get("icon");
        if (itemImage == R.drawable.icon_dir) {
            String dirStr = (String) activity.itemList.get(position).get("path");
            activity.loadDirectory(dirStr);
        } else if (itemImage == R.drawable.icon_xml_map) {
            String sb = "是否把" + activity.itemList.get(position).get("name") + "导入到当前数据目录下";
            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(activity, AppConfig.appName, sb, false, new ImportDialogListener(this, position));
        }
    }
}
