/*
 * Copies dictionary domains from an external SQLite dictionary file into the current project. The
 * file path comes from the intent, and queryDomainNames lists the file's distinct domain names in
 * a selectable list. The button bar offers select all, invert and import. Import runs in a
 * LoadingTask: it attaches the file to the project database, copies the rows of each selected
 * domain the project lacks, then detaches it. The result step reloads the dictionary manager,
 * shows the outcome and always clears the import cache folder. The activity closes only when the
 * import succeeds.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DictionaryListAdapter;
import cn.dradavo.mapzone.view.ProjectFileUtils;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.dict.Dictionary2;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;

import java.util.ArrayList;

public class ImportDictionaryActivity extends MzTitleBarActivity {

    private DictionaryListAdapter dictionaryAdapter;
    /**
     * The path to the dictionary file being imported, set from the intent before initView reads
     * it.
     */
    private String dictionaryPath;

    /**
     * 清除导入字典时缓存的文件夹
     */
    private void clearCache() {
        // getCacheDirPath returns the cache folder path, and this deletes that folder.
        ProjectFileUtils.deleteFolder(getCacheDirPath());
    }


    /**
     * compute runs the database work inside the LoadingTask, and onResult receives its Boolean to
     * report on the screen.
     */
    private void importSelectedDictionaries() {
        LoadingTask task = new LoadingTask(context, R.string.load_data,
                false, new TaskCallback() {
            @Override
            public Boolean compute() {
                reportMessage("开始导入字典项");
                ArrayList<Dictionary2> dictionaries = dictionaryAdapter.getSelectedItems();
                DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
                boolean isSucceed = true;
                // Any exception from the attach, insert or detach steps ends the work, and the
                // result is reported as a failure. Rows already inserted by that point are left in
                // place.
                try {
                    // 单引号转义，防止路径或字典名中的引号破坏 SQL 语句
                    dataProvider.executeSql("ATTACH DATABASE '" + dictionaryPath.replace("'", "''") + "' AS 'DIC'");
                    for (Dictionary2 dictionary2 : dictionaries) {
                        // 判断当前项目中是否存在同名字典项
                        String domainName = dictionary2.getDomainName();
                        // Selected domains that already exist in the project are skipped, so
                        // importing never adds a second copy of a domain. The existence check
                        // ignores case.
                        if (!isDomainExists(domainName)) {
                            // 将需要导入的字典项插入到当前项目中
                            dataProvider.executeUpdate(
                                    "INSERT INTO FL_SYS_BACKUPDICTS SELECT * FROM DIC.FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='"
                                            + dictionary2.getDomainName().replace("'", "''") + "'");
                        }
                    }

                    dataProvider.executeSql("DETACH DATABASE 'DIC'");
                } catch (Exception e) {
                    e.printStackTrace();
                    isSucceed = false;
                }
                return isSucceed;
            }

            @Override
            public boolean onResult(Context context, Object result) {
                // The manager is reloaded even after a failure, so it reflects any rows inserted
                // before the error.
                ConfigManager.getInstance().getDictionaryManager().reload();
                final boolean isSucceed = (boolean) result;
                Toast.makeText(getBaseContext(),
                        isSucceed ? "字典导入成功" : "字典导入失败",
                        Toast.LENGTH_LONG).show();
                // The cache folder is cleared on success and on failure. The screen stays open
                // after a failure, so the user can try again.
                clearCache();
                if (isSucceed) {
                    finish();
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) {

            }
        });
        task.execute();
    }

    /**
     * 初始化ButtonBar
     */
    private void initButtonBar() {
        ButtonBar buttonBar = findViewById(R.id.btn_line_import_activity);
        ArrayList<ButtonBar.ButtonBarItem> buttonBarItems = new ArrayList<>();
        // The bar items are added in this order, which is why the click handler treats position 0
        // as select all, 1 as invert and 2 as import.
        buttonBarItems.add(new ButtonBar.ButtonBarItem(1, "全选", R.drawable.ic_all_select_pressed + ""));
        buttonBarItems.add(new ButtonBar.ButtonBarItem(1, "反选", R.drawable.ic_inverse_pressed + ""));
        buttonBarItems.add(new ButtonBar.ButtonBarItem(1, "导入", R.drawable.ic_import_data_normal + ""));

        buttonBar.setContent(buttonBarItems);

        buttonBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {
            @Override
            public void onBarClick(View btnBar, int position) {
                switch (position) {
                    case 0: // 全选
                        dictionaryAdapter.selectAll();
                        break;
                    case 1: // 反选
                        dictionaryAdapter.invertSelection();
                        break;
                    // Importing with no selection still attaches and detaches the file, and then
                    // reports success.
                    case 2: // 导入，开线程
                        importSelectedDictionaries();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onBarClose() {

            }
        });
    }

    private void loadIntentPath() {
        Intent intent = getIntent();
        // The extra is read as a Serializable and cast to String.
        dictionaryPath = (String) intent.getSerializableExtra("zdbPath");
    }

    private boolean isDomainExists(String domainName) {
        // Compares against the dictionaries loaded in the manager, not against the database table
        // directly. This is why onResult reloads the manager after an import.
        for (Dictionary2 dict : ConfigManager.getInstance().getDictionaryManager().getDictionaries()) {
            if (dict.getDomainName().equalsIgnoreCase(domainName))
                return true;
        }
        return false;
    }

    private ArrayList<Dictionary2> queryDomainNames(String dictionaryPath) {
        // The file is opened read-write. Each distinct C_DOMAINNAME in the file becomes one list
        // entry, wrapped as a Dictionary2 built from the name alone.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(dictionaryPath, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = database.rawQuery("SELECT DISTINCT C_DOMAINNAME FROM FL_SYS_BACKUPDICTS", null);
        ArrayList<Dictionary2> dictionaries = new ArrayList<>();
        while (cursor.moveToNext()) {
            dictionaries.add(new Dictionary2(cursor.getString(0)));
        }
        cursor.close();
        database.close();
        return dictionaries;
    }

    private void initView() {
        ListView listView = findViewById(R.id.lv_dictionary_list_import_activity);
        dictionaryAdapter = new DictionaryListAdapter(ImportDictionaryActivity.this);
        dictionaryAdapter.setMode(DictionaryListAdapter.MODE_SELECT);

        // Reads dictionaryPath, so loadIntentPath must run first. onInitialize keeps that order.
        ArrayList<Dictionary2> dictionaries = queryDomainNames(dictionaryPath);

        dictionaryAdapter.setData(dictionaries);

        listView.setAdapter(dictionaryAdapter);

        initButtonBar();
    }

    /**
     * Base directory plus /ImportDictionaryCache/. The path ends with a slash, and clearCache
     * deletes this folder.
     */
    public String getCacheDirPath() {
        return AppSettings.getInstance().getBaseDir() + "/ImportDictionaryCache/";
    }

    @Override
    protected boolean isBackIntercepted() {
        // Leaving with back also clears the import cache. Returning false lets the screen close
        // normally.
        clearCache();
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_import_dictionary);
        setTitle("选择导入的字典");
        reportMessage("选择导入的字典");
        RunLogger.log("ImportDictionaryActivity，选择导入的字典");

        loadIntentPath();

        initView();
    }

}
