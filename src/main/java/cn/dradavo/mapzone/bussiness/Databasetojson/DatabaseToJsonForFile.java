/*
 * Writes prepared form beans as JSON files into the app's config directory. It also lets callers
 * check whether a file of a given name already exists there.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

import android.util.Log;

import com.google.gson.Gson;

import com.calvira.dradavo.common.FileUtils2;

import com.calvira.dradavo.common.AppSettings;

import java.io.File;
import java.util.List;

public class DatabaseToJsonForFile {
    /**
     * Resolved once when the class loads, so later changes to the config directory setting are not
     * picked up.
     */
    private static final String configPath = AppSettings.getInstance().getConfigDir();

    /**
     * 返回是否保存文件
     */
    public static final boolean enableSaveFile(String formName) {
        // Tests the exact name given with no extension added, unlike saveJson2File, which appends
        // ".json".
        return !new java.io.File(configPath, formName).exists();
    }

    /**
     * 输出至Json文件
     */
    public static final void saveJson2File(final List<DatabaseToJsonBean> list) {

        if (list == null || list.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (list != null) {
                    for (DatabaseToJsonBean formBean : list) {
                        Gson gson = new Gson();
                        String json = gson.toJson(formBean);
                        // Each bean is written on a background thread to a file named after its
                        // form id plus ".json"; the result is only logged.
                        String form_name = formBean.getForm_id() + ".json";
                        Log.d("存储路径:", "完整路径:" + configPath + form_name);
                        boolean closed = FileUtils2.writeString(json, new File(configPath), form_name);

                        Log.d("存储路径:", "保存结果:" + (closed ? "成功" : "失败"));
                    }
                }
            }
        }).start();
    }
}
