/*
 * Runs a dialog-sized file browser that starts at /sdcard and returns the path the user picks.
 * loadFileEntries turns the current folder into maps under the keys titleTextView, info and
 * imgImageView, and FileListAdapter reads them by position. Tapping a folder that has entries
 * opens it. Tapping a file, an empty folder or an unreadable path sends it back as the "filePath"
 * extra with result code 12 and closes the activity. currentPath and selectedPath are static, so
 * they are shared with other code and outlive each instance. The window is sized as a share of the
 * screen, based on orientation.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.error.StartupTask;

import applog.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExDialog extends ListActivity {

    /**
     * Rebuilt each time currentPath changes; positions here are the same positions the list view
     * and click handler use.
     */
    private List<Map<String, Object>> items;

    private int orientation;
    /**
     * 当前路径
     */
    public static String currentPath = "/sdcard";
    /**
     * 选中的路径
     */
    public static String selectedPath = "";

    /**
     * Cuts at the last dot, so "notes.txt" gives "notes", "a.tar.gz" gives "a.tar" and ".hidden"
     * gives an empty string. Text without a dot, an empty string and null come back unchanged.
     */
    public static String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            int i = str.lastIndexOf('.');
            if (i > -1 && i < str.length()) {
                return str.substring(0, i);
            }
        }

        return str;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is read once here and used below to size the window.
        orientation = getResources().getConfiguration().orientation;
        // Requests the current orientation, landscape or else portrait, as the fixed orientation
        // of this activity.
        adjustOrientation();

        currentPath = new File("/sdcard").getPath();
        this.setTitle("文件浏览器");
        items = loadFileEntries();
        setListAdapter(new FileListAdapter(this));

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example a landscape 1920x1080 screen gives a window 960 wide and 972 high, and a
        // portrait 1080x1920 screen gives 972 wide and 960 high; any other orientation keeps the
        // default size.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            params.height = (int) (height * 0.9);
            params.width = (int) (width * 0.5);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            params.height = (int) (height * 0.5);
            params.width = (int) (width * 0.9);
        }

        getWindow().setAttributes(params);
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {


        // The tap is handled in the StartupTask's run_try, with the clicked position captured by
        // the final parameter.
        new StartupTask(ExDialog.this) {

            @Override
            public void run_try(Context mContext) throws Exception {

                setActionInfo("");
                Log.d("MyListView4-click", (String) items.get(position).get("info"));
                selectedPath = (String) items.get(position).get("info");

                // 如果选择的文件夹中有子文件夹，更新dialog列表，并显示子文件夹中的文件
                if (countFiles(selectedPath) > 0) {

                    currentPath = (String) items.get(position).get("info");
                    items = loadFileEntries();
                    FileListAdapter adapter = new FileListAdapter(ExDialog.this);
                    setListAdapter(adapter);

                } else {

                    AppLog.write("", "path: " + (String) items.get(position).get("info"));
                    returnSelectedPath((String) items.get(position).get("info"));
                }

            }
        };

    }

    private void adjustOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 加载文件列表
     */
    private List<Map<String, Object>> loadFileEntries() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        File file = new File(currentPath);
        File[] files = file.listFiles();

        // 将上级目录作为一项放入列表
        if (!currentPath.equals("/sdcard")) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("titleTextView", "上一级 ../");
            map.put("info", file.getParent());
            map.put("imgImageView", R.drawable.ex_folder);
            list.add(map);
        }

        // listFiles gives null for an unreadable path or a non-folder, and then the list holds
        // only the up entry, if any.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                // The title drops the extension, but info keeps the full path, which is what
                // navigation and the result use.
                map.put("titleTextView", stripExtension(files[i].getName()));
                map.put("info", files[i].getPath());
                if (files[i].isDirectory()) {
                    map.put("imgImageView", R.drawable.ex_folder);
                } else {
                    map.put("imgImageView", R.drawable.ex_doc);
                }
                list.add(map);
            }
        }
        return list;
    }


    /**
     * Returns the number of entries, or 0 when listFiles gives null.
     */
    private int countFiles(String path) {
        int count = 0;
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            return count;
        }
        for (File value : files) {
            count++;
        }
        return count;
    }

    /**
     * 返回选中路径
     */
    private void returnSelectedPath(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The caller must look for result code 12 and read the path from the "filePath" extra.
        setResult(12, intent);
        finish();
    }

    public class FileListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * getItem and getItemId return placeholders; getView and the click handler read items by
         * position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the three views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.exdialog_listview, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setBackgroundResource((Integer) items.get(position).get("imgImageView"));
            holder.title.setText((String) items.get(position).get("titleTextView"));
            holder.info.setText((String) items.get(position).get("info"));
            return convertView;
        }
    }

    public final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView info;
    }
}
