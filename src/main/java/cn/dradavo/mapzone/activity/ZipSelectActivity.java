/*
 * Browses external storage and lists only folders and .zip files, sorted by name. Tapping a folder
 * lists it. Tapping a zip runs ZipPackageUtils.unzipPackage in a LoadingTask and, when it returns
 * a path, opens a project from that path's parent folder. The return label and the back key both
 * list parentPath. The label's text, "返回上一级" or empty at the root, is the shared marker that tells
 * them whether going up is allowed. Each listing replaces fileItems, and item clicks index into it
 * by position.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.tornelor.utils.ZipPackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ZipSelectActivity extends MzTitleBarActivity {
    private ListView fileList = null;
    private TextView pathText = null;
    private TextView returnText = null;
    private View pathLine = null;
    private FileListAdapter fileAdapter = null;

    /**
     * Set only when a non-root folder is listed. It is read by the return label and the back key.
     */
    private String parentPath = null;

    /**
     * Each row maps "icon", "name" and "path". The icon id doubles as the row type that the item
     * click handler tests.
     */
    private ArrayList<Map<String, Object>> fileItems = null;

    private void listDirectory(final String rPath) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File rRootDir = new File(rPath);
        // listFiles returns null for a path that is unreadable or not a folder. The loop below
        // then throws, the catch swallows it, and an empty list is shown.
        File[] rFileList = rRootDir.listFiles();

        fileItems = new ArrayList<>();
        Map<String, Object> item = new HashMap<String, Object>();


        // The root is detected by exact string equality with the storage root's absolute path.
        if (rPath.equals(rootPath)) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_dir);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  //用于设置图标的位置(Drawable的位置)
            pathText.setCompoundDrawablePadding(10);
            pathText.setCompoundDrawables(drawable, null, null, null);
            pathText.setText("根目录列表");
            // Clearing this label is what stops the click handler and isBackIntercepted from going
            // above the root.
            returnText.setText("");
            returnText.setVisibility(View.GONE);
            pathLine.setVisibility(View.GONE);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_dir);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  //用于设置图标的位置(Drawable的位置)
            returnText.setCompoundDrawables(drawable, null, null, null);
            returnText.setText("返回上一级");
            parentPath = rRootDir.getParent();
            pathText.setVisibility(View.VISIBLE);
            returnText.setVisibility(View.VISIBLE);
            pathLine.setVisibility(View.VISIBLE);
            pathText.setText(rRootDir.getPath());

        }

        try {
            for (int i = 0; i < rFileList.length; i++) {
                Map<String, Object> data = new HashMap<String, Object>();
                File f = rFileList[i];
                if (f.isDirectory()) {
                    data.put("icon", R.drawable.icon_dir);
                    data.put("name", f.getName());
                    data.put("path", f.getAbsolutePath());
                } else {
                    // The extension is lower-cased and compared with ".zip" including the dot.
                    // Files with any other extension are skipped by continue.
                    if (FileUtils.getFileExtension(f.getName()).toLowerCase().equals(".zip")) {
                        data.put("icon", R.drawable.icon_xml_map);
                        data.put("name", f.getName());
                        data.put("path", f.getAbsolutePath());
                    } else {
                        continue;
                    }

                }
                fileItems.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows are ordered by name with String.compareTo, which is case-sensitive and ignores
        // type. Folders and zips are therefore mixed, and "B.zip" sorts before "a".
        final Comparator<Map<String, Object>> comparator = new Comparator() {
            @Override
            public boolean equals(Object obj) {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2) {
                Map<String, Object> p1 = (Map<String, Object>) o1;
                Map<String, Object> p2 = (Map<String, Object>) o2;
                return ((String) p1.get("name")).compareTo((String) p2.get("name"));
            }
        };

        Collections.sort(fileItems, comparator);
        // A new adapter is built for every listing, so it always holds the fileItems list just
        // created.
        fileAdapter = new FileListAdapter(this);
        fileAdapter.setData(fileItems);
        this.fileList.setAdapter(fileAdapter);
    }

    private void initView() {
        pathText = (TextView) findViewById(R.id.file_path);
        pathLine = findViewById(R.id.file_path_line);
        returnText = (TextView) findViewById(R.id.file_return);
        fileList = (ListView) findViewById(R.id.file_list);
        fileList.setOnItemClickListener(itemClickListener);

        returnText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // At the root the label is empty, so a tap does nothing.
                if (returnText.getText().toString().equals("返回上一级")) {
                    listDirectory(parentPath);
                }
            }
        });

        // The first listing is the storage root, which passes the equality test above and shows
        // the root header.
        listDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());

    }


    @Override
    protected boolean isBackIntercepted() {
        // While below the root, Back moves up one level and the event is consumed. At the root,
        // false lets Back go on to close the screen.
        if (returnText.getText().toString().equals("返回上一级")) {
            listDirectory(parentPath);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // initView lists the root at once, so the layout must be inflated first.
        setContentView(R.layout.openzdb_list);
        initView();
        setTitle("选择数据包(*.zip)");

        reportMessage("执行选择数据包");
        RunLogger.log("ZipSelectActivity，执行选择数据包");

    }

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            // The stored Integer is unboxed. The icon ids chosen in listDirectory decide which
            // branch runs.
            int iconId = (int) fileItems.get(position).get("icon");
            if (iconId == R.drawable.icon_dir) {
                String pathString = (String) fileItems.get(position).get("path");
                listDirectory(pathString);
            } else if (iconId == R.drawable.icon_xml_map) {
                new LoadingTask(ZipSelectActivity.this, "正在解析数据包", new TaskCallback() {
                    @Override
                    public Object compute() {
                        String zipPath = (String) fileItems.get(position).get("path");
                        return ZipPackageUtils.unzipPackage(zipPath);
                    }

                    @Override
                    public boolean onResult(Context context, Object result) {
                        String str = (String) result;
                        // A null or empty path means unpacking failed. The message comes from the
                        // static ZipPackageUtils.errorMessage and is shown in a dialog titled with
                        // the app name.
                        if (TextUtils.isEmpty(str)) {
                            RunLogger.log(ZipPackageUtils.errorMessage);

                            DialogHelper.getInstance().showSimpleMessage(ZipSelectActivity.this,
                                    ZipSelectActivity.this.getResources().getString(R.string.app_name), ZipPackageUtils.errorMessage);
                        } else {
                            RunLogger.log("");
                            openProject(context, str);
                        }
                        return false;
                    }

                    @Override
                    public void onDismissed(Context context) {

                    }
                }).execute();
            }
        }
    };

    private void openProject(Context context, String zdbPath) {
        RunLogger.log("openProject:" + zdbPath);
        // The project is opened from the folder that holds the returned file. For example,
        // "/sdcard/x/p/a.zdb" opens "/sdcard/x/p".
        ProjectOpener2.openProjectAsync(context, new File(zdbPath).getParent(), 0);
    }
}
