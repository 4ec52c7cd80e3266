/*
 * Folder browser for importing map data. onInitialize inflates the layout, and initView binds
 * views, wires the list and back handlers, and opens the external storage root. Each loadDirectory
 * call rebuilds itemList with one row per subfolder and marks a row importable when hasMapFiles
 * finds both data types. It then sorts the rows by name and installs a fresh adapter.
 * FileItemClickListener and the import dialogs read rows back by position, and the copy tasks call
 * copyFolderContents.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.project.FileUtils;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import applog.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class OpenOtherMapActivity extends MzTitleBarActivity {
    private TextView pathText, returnView;
    private FileListAdapter fileAdapter;
    /**
     * This is the parent of the folder shown last. It is set only when a non-root folder loads,
     * and both back actions use it.
     */
    private String parentPath = null;
    private ListView fileListView;
    private View pathLine;
    /**
     * Each row is a map with the keys icon, name and path. The list is replaced rather than
     * cleared on each load, so listeners reading this field see the newest list.
     */
    ArrayList<Map<String, Object>> itemList = null;
    private ItemClickListener itemClickListener = new FileItemClickListener(this);

    private void initView() {
        pathText = (TextView) findViewById(R.id.file_path);
        pathLine = findViewById(R.id.file_path_line);
        returnView = (TextView) findViewById(R.id.file_return);
        fileListView = (ListView) findViewById(R.id.file_list);
        fileListView.setOnItemClickListener(itemClickListener);

        returnView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // The label text tells whether a parent exists. loadDirectory clears the label at
                // the root, so a tap there does nothing.
                if (returnView.getText().toString().equals("返回上一级")) {
                    loadDirectory(parentPath);
                }
            }
        });
        loadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    protected boolean isBackIntercepted() {
        if (returnView.getText().toString().equals("返回上一级")) {
            loadDirectory(parentPath);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    final void copyFolderContents(String oldPath, String newPath) throws IOException {
        // A failed copy is logged and thrown on, so callers do not open an incomplete project.
        try {
            FileUtils.copyDirectory(oldPath, newPath, null);
        } catch (Exception e) {
            AppLog.logError("", "复制整个文件夹内容操作出错");
            e.printStackTrace();
            throw e;
        }
    }

    final void loadDirectory(final String dirString) {
        // The listing runs inside a StartupTask whose run_try receives the context. The work both
        // reads the file system and updates the views.
        new StartupTask(this) {
            @Override
            public void run_try(final Context context) throws Exception {
                setActionInfo("");
                File fileDir;
                // 获取指定路径下的所有文件
                fileDir = new File(dirString);
                File[] dirFiles = fileDir.listFiles();
                // listFiles gives null for a missing or unreadable folder. The empty array then
                // yields an empty list instead of a null dereference.
                if (dirFiles == null) {
                    dirFiles = new File[0];
                }
                // 新建一个ArrayList用来存放item项
                itemList = new ArrayList<Map<String, Object>>();
                // 新建一个Map用来添加listview适配器
                Map<String, Object> map = new HashMap<String, Object>();
                // listview item中的图片
                int listImage;
                // 是否是根目录
                boolean isRoot = dirString.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
                // 如果是根目录
                if (isRoot) {
                    // Root is detected by exact string match with the external storage path. At
                    // the root the back label is cleared and hidden, which disables both back
                    // actions.
                    Drawable dra = getResources().getDrawable(
                            R.drawable.icon_dir);
                    dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                    pathText.setCompoundDrawablePadding(10);
                    pathText.setCompoundDrawables(dra, null, null, null);
                    pathText.setText("根目录列表");
                    returnView.setText("");
                    returnView.setVisibility(View.GONE);
                    pathLine.setVisibility(View.GONE);
                } else {
                    Drawable dra = getResources().getDrawable(R.drawable.icon_dir);
                    dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                    returnView.setCompoundDrawables(dra, null, null, null);
                    returnView.setText("返回上一级");
                    // The parent comes from the path as given, so /storage/emulated/0/maps gives
                    // /storage/emulated/0.
                    parentPath = fileDir.getParent();
                    pathText.setVisibility(View.VISIBLE);
                    returnView.setVisibility(View.VISIBLE);
                    pathLine.setVisibility(View.VISIBLE);
                    pathText.setText(fileDir.getPath());
                }
                // 遍历目录下的文件
                for (int i = 0; i < dirFiles.length; i++) {
                    map = new HashMap<String, Object>();
                    File dirFile = dirFiles[i];
                    // 如果这个是文件夹
                    if (dirFile.isDirectory()) {
                        // Both branches store the same keys, and only the icon differs.
                        // FileItemClickListener uses that icon to choose between browsing and
                        // importing.
                        if (hasMapFiles(dirFile)) {
                            listImage = R.drawable.icon_xml_map;
                            map.put("icon", listImage);
                            map.put("name", dirFile.getName());
                            map.put("path", dirFile.getAbsolutePath());
                        } else {
                            listImage = R.drawable.icon_dir;
                            map.put("icon", listImage);
                            map.put("name", dirFile.getName());
                            map.put("path", dirFile.getAbsolutePath());
                        }
                        // 将数据增加listItem里面
                        itemList.add(map);
                    }
                }
                Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {

                    @Override
                    public boolean equals(Object object) {
                        return false;
                    }

                    // String.compareTo orders by UTF-16 code units, so sorting is case-sensitive
                    // and Zone sorts before alpha.
                    @Override
                    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                        // 按名称排序
                        return ((String) lhs.get("name")).compareTo((String) rhs.get("name"));
                    }

                };
                Collections.sort(itemList, comparator);
                // 新建一个适配器
                fileAdapter = new FileListAdapter(OpenOtherMapActivity.this);
                fileAdapter.setData(itemList);
                // 设置适配器
                fileListView.setAdapter(fileAdapter);
            }

        };
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // setContentView must come before initView, because every findViewById there needs the
        // inflated layout.
        setContentView(R.layout.openzdb_list);
        initView();
        setTitle("导入数据");
        reportMessage("导入数据");
        RunLogger.log("OpenOtherMapActivity，执行导入数据");
    }

    // 目录中同时含有zdb和mzmap文件时视为可导入的数据
    private boolean hasMapFiles(File file) {
        // Only direct children are checked, so a folder whose data files sit one level deeper is
        // not marked importable.
        File[] files = file.listFiles();
        if (files == null) {
            return false;
        }
        boolean hasXml = false;
        boolean hasMzmap = false;
        for (File dirFile : files) {
            // The extension match is case-insensitive, so parkA.ZDB and parkA.MzMap both count.
            String str = dirFile.getName().substring(dirFile.getName().lastIndexOf(".") + 1);
            if (str.toLowerCase().equals("zdb")) {
                hasXml = true;
            } else if (str.toLowerCase().equals("mzmap")) {
                hasMzmap = true;
            }
        }

        if (hasXml && hasMzmap) {
            return true;
        } else {
            return false;
        }

    }
}
