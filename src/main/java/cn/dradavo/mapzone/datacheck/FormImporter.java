/*
 * Loads form definitions from a directory. It resolves the directory, records it with the form
 * names in FormPathStore, asks AppBootstrap to load the layer forms, then parses the Excel files
 * there into form or list definitions in ConfigManager. Finally it releases the provider.
 * getFormNames returns an empty array whenever no provider is set.
 */
package cn.dradavo.mapzone.datacheck;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.store.FormPathStore;

import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.model.FormLoadListener;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.reader.ExcelFormReader;
import com.draderio.core.form.reader.FormReader;
import com.draderio.core.list.ExcelListReader;
import com.draderio.core.list.ListDefinition;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;

import java.io.File;

/**
 * 表单导入器，支持Excel表单格式的解析
 */
public class FormImporter extends ServerConfig {
    /**
     * When null, getFormNames returns emptyNames and releaseProvider does nothing.
     */
    private FormSource provider;
    private Context context;
    public String[] emptyNames = new String[0];

    public interface FormSource {
        String[] listFormNames();
        boolean tryRelease();
    }

    public FormImporter(Context context) {
        this.context = context;
    }

    /**
     * 导入表单目录中的所有Excel表单文件
     * @param formPath 表单文件目录路径
     */
    private void importExcelForms(final String formPath) {
        final Context context = this.context;
        // The parsing body is held in a StartupTask, and setActionInfo labels the step it
        // performs.
        new StartupTask(context) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("excel解析成form");
                File baseFile = new File(formPath);
                // A missing or empty directory simply yields no forms, and no error is raised.
                if (!baseFile.exists()) {
                    return;
                }
                File[] files = baseFile.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }

                FormReader reader = new ExcelFormReader();
                ExcelListReader listReader = new ExcelListReader();
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    // The check ignores case, so .xls and .XLS both match, but .xlsx files are
                    // skipped.
                    if (!filePath.toUpperCase().endsWith(".XLS")) {
                        continue;
                    }

                    String name = file.getName();
                    // The name is uppercased without its extension. For example, roadList.xls
                    // becomes ROADLIST, which ends with LIST and is read as a list definition,
                    // while road.xls becomes the form ROAD.
                    name = name.substring(0, name.lastIndexOf("."));
                    name = name.toUpperCase();

                    if (name.endsWith("LIST")) {
                        ListDefinition listDef = listReader.read(filePath);
                        ConfigManager.getInstance().addListDefinition(name, listDef);
                    } else {
                        FormDefinition formDef = reader.read(filePath);
                        ConfigManager.getInstance().addForm(name, formDef);
                    }
                }
            }
        };
    }

    /**
     * 解析表单路径，处理默认路径的情况
     * @param path 原始路径
     * @return 处理后的有效路径
     */
    private String resolveFormDir(String path) {
        // With no path, the configured form directory is used. Otherwise the form folder sits
        // beside the given file, so /a/b/data.db gives /a/b/表单/.
        if (TextUtils.isEmpty(path)) {
            path = AppSettings.getInstance().getFormDir();
        } else {
            path = new File(path).getParent() + File.separator + "表单" + File.separator;
        }
        return path;
    }

    /**
     * 将表单路径信息存储到FormPathStore中
     * @param path 表单路径
     */
    private void applyFormPath(String path) {
        // getFormNames is read at this moment, so without a provider an empty name array is
        // stored.
        FormPathStore.getInstance(context).setFormPath(path, this.getFormNames());
    }

    /**
     * 加载指定路径的表单，包括Excel表单和图层表单
     * @param path 表单路径
     * @param listener 图层表单监听器
     */
    public void loadForms(String path, FormLoadListener listener) {
        RunLogger.log("path = " + path);
        // The path must be resolved before it is stored and passed to both loaders, so all three
        // use the same directory.
        path = resolveFormDir(path);
        applyFormPath(path);
        AppBootstrap.getInstance().loadLayerForms(context, path, listener);
        importExcelForms(path);
        releaseProvider();
    }

    public String[] getFormNames() {
        return provider != null ? provider.listFormNames() : emptyNames;
    }

    /**
     * 释放表单提供器资源
     */
    public void releaseProvider() {
        if (provider != null) {
            provider.tryRelease();
        }
    }
}
