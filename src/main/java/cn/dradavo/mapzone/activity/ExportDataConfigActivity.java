/*
 * Builds a screen for exporting the configuration as a named, versioned package. initView fills a
 * default package name from the config folder name, shows the target folder and lists five kinds
 * of content. Each kind is flagged by whether matching files or tables exist. The export menu
 * checks the name, the version and the selection, then exportData runs ConfigExporter inside a
 * LoadingTask and reports the result code. exportDir is set in initView and later read by
 * exportData, so initView must run before any export.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.LoadProgressState;
import cn.dradavo.mapzone.bean.ExportDataConfigBean;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.mz_upgradeas.export.ConfigExporter;
import com.mz_upgradeas.file.FileFinder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import lib.core.base.kit.app.common.format.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportDataConfigActivity extends MzTitleBarActivity {

    private EditText packageNameEdit;
    private EditText versionEdit;
    private TextView pathView;
    private ListView contentListView;
    private LoadProgressState adapter;
    /**
     * Name of the folder that holds the XML config, shared by the default package name and the
     * export path.
     */
    private String folderName;
    private String exportDir;
    /**
     * Set at construction to this activity and used as the context for the export task and the
     * dialog messages.
     */
    private Context activityContext = this;

    /**
     * 刷新顶部菜单 目前只有一个导出菜单
     */
    private void addExportMenuItem() {
        addTextMenuItem("导出", new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {

                setActionInfo("导出");

                String packageName = packageNameEdit.getText().toString();
                if (TextUtils.isEmpty(packageName)) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(activityContext, "导出包名必填");
                    return;
                }

                String version = versionEdit.getText().toString();
                if (TextUtils.isEmpty(version)) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(activityContext, "导出版本必填");
                    return;
                }

                // Only the checked entries are exported, passed on by their export names.
                ArrayList<ExportDataConfigBean> contentList = adapter.getSelectedItems();
                if (contentList == null || contentList.size() == 0) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(activityContext, "请选择要导出的内容");
                    return;

                }

                List<String> list = new ArrayList<>();

                for (ExportDataConfigBean b : contentList) {
                    list.add(b.getExportName());
                }

                exportData(packageName, version, list);
            }
        });
    }

    /**
     * 获取配置文件的目录
     */
    private String getParentDir() {
        RunLogger.log("");
        String xmlPath = AppSettings.getInstance().getXmlPath();
        // For example an XML path of "/base/proj/config.xml" gives "/base/proj", the folder the
        // file searches start from.
        return new File(xmlPath).getParent();
    }

    /**
     * 可导出内容列表
     */
    private ArrayList<ExportDataConfigBean> getLoadProgressStateList() {
        ArrayList<ExportDataConfigBean> lists = new ArrayList<ExportDataConfigBean>();

        // .mzmap
        ExportDataConfigBean mzmapBean = new ExportDataConfigBean("地图文档", findExportFiles(".mzmap", true));
        lists.add(mzmapBean);
        // 字典
        ExportDataConfigBean dictBean = new ExportDataConfigBean("字典", hasTable("FL_SYS_BACKUPDICTS"));
        lists.add(dictBean);
        // 质检
        ExportDataConfigBean checkBean = new ExportDataConfigBean("质检", hasTable("FS_DATACHECK_ITEM"));
        lists.add(checkBean);
        // 表单
        ExportDataConfigBean formBean = new ExportDataConfigBean("表单", findExportFiles("表单", false));
        lists.add(formBean);
        // 高级设置
        ExportDataConfigBean advanceBean = new ExportDataConfigBean("高级设置", findExportFiles(".cus", true));
        lists.add(advanceBean);
        return lists;
    }

    /**
     * 查询是否有数据表
     */
    private boolean hasTable(String tableName) {

        RunLogger.log("");
        // Looks in sqlite_master for a table entry with exactly this name; a result with at least
        // one row means the table exists.
        QueryResult values = ConfigManager.getInstance().getDataSource().query("SELECT * FROM sqlite_master where type='table' and name='" + tableName + "'");

        return values != null && values.getCount() > 0;
    }

    /**
     * 初始化各个控件 并填上一些默认值
     */
    private void initView() {
        RunLogger.log("");

        packageNameEdit = (EditText) findViewById(R.id.export_config_package_name);
        versionEdit = (EditText) findViewById(R.id.export_config_version);
        pathView = (TextView) findViewById(R.id.export_config_path_tv);
        contentListView = (ListView) findViewById(R.id.export_config_content_listview);

        String baseDir = AppSettings.getInstance().getBaseDir();
        String parentDir = getParentDir();
        folderName = new File(parentDir).getName();
        // 设置导出包名文字
        String fileName = folderName + "_" + FormatUtils.randomString(5);
        packageNameEdit.setText(fileName);
        // Places the cursor after the default name so the user can add to it.
        packageNameEdit.setSelection(packageNameEdit.length());
        // 导出包文件的 目录路径
        exportDir = baseDir + "/数据配置导出/" + folderName +"/";
        // 文件路径
        pathView.setText(exportDir);
        ArrayList<ExportDataConfigBean> lodaProgressList = getLoadProgressStateList();
        adapter = new LoadProgressState(this, lodaProgressList);
        contentListView.setAdapter(adapter);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        super.onInitialize(savedInstanceState);

        setContentView(R.layout.activity_export_data_config);
        reportMessage("数据配置导出");
        setTitle("数据配置导出");
        initView();
        addExportMenuItem();
    }

    private void exportData(final String packageName, final String version, final List<String> contentList) {
        RunLogger.log("");
        new LoadingTask(activityContext, "请稍等，正在导出...", new TaskCallback() {
            @Override
            public Object compute() {
                reportMessage("正在导出数据");
                String importDir = AppSettings.getInstance().getImportDir();

                // The exporter's result becomes the task result, which onResult casts to Integer.
                return new ConfigExporter().export(exportDir,importDir, packageName, version, contentList);
            }

            @Override
            public boolean onResult(Context mContext, Object result) {
                int rs = (Integer) result;

                // Only -1 (version already used) and 0 (success) show a message; any other code
                // ends silently.
                switch (rs) {
                    case -1:
                        DialogHelper.getInstance();
                        DialogHelper.showMessage(mContext,"版本号" + version + "已被使用，请输入一个未导出过的版本号！");
                        break;
                    case 0:

                        DialogHelper.getInstance();
                        DialogHelper.showMessage(mContext, "导出成功");
                        break;
                }

                return false;
            }
            @Override
            public void onDismissed(Context mContext) {
            }
        }).execute();
    }

    private boolean findExportFiles(String nameFilter, boolean recursive) {
        RunLogger.log("");
        // True when FileFinder finds at least one match under the config folder, using the given
        // filter and search depth.
        File[] children = FileFinder.findFiles(getParentDir(), nameFilter, recursive);
        return children != null && children.length != 0;
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
