/*
 * Reads the table list from ConfigManager into layers, shows their titles in a multiple-choice
 * list, and shows the export folder. The start button gathers the checked positions back into
 * tables and, if any are checked, runs a LoadingTask. The task converts each chosen table from the
 * opened data path with mzShapeIO.zdbToShape. A dialog then shows either one success line or one
 * line per failed table.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.lorvetec.api.spatialdatabase.mzShapeIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the layers chosen from the open data to shapefiles, one <layer>.shp (with its .shx and
 * .dbf) each, in the export folder.
 */
public class ExportShapeActivity extends MzTitleBarActivity {

    /**
     * Same order as the list rows, so a checked position i is the table at index i.
     */
    private final List<TableInfo> layers = new ArrayList<>();
    private ListView layerList;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_export_shape);
        setTitle("导出Shape");
        RunLogger.log("ExportShapeActivity，导出Shape");

        layers.addAll(ConfigManager.getInstance().getTables(false));
        List<String> titles = new ArrayList<>();
        for (TableInfo table : layers) {
            titles.add(table.getTitle());
        }
        layerList = (ListView) findViewById(R.id.export_shape_list);
        layerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        ((TextView) findViewById(R.id.export_shape_path)).setText("导出位置:" + getExportDir());
        findViewById(R.id.export_shape_start).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                exportChosen();
            }
        });
    }

    /**
     * Static, so other code can reach the folder without an instance. The trailing slash lets
     * callers append a file name directly, as compute does.
     */
    public static String getExportDir() {
        return AppSettings.getInstance().getBaseDir() + "/导出/";
    }

    private void exportChosen() {
        final List<TableInfo> chosen = new ArrayList<>();
        // A SparseBooleanArray returns false for positions that were never touched, so only rows
        // the user checked are picked up.
        SparseBooleanArray checked = layerList.getCheckedItemPositions();
        for (int i = 0; i < layers.size(); i++) {
            if (checked.get(i)) {
                chosen.add(layers.get(i));
            }
        }
        // With nothing checked, a toast is shown and no task starts.
        if (chosen.isEmpty()) {
            Toast.makeText(this, "请选择要导出的图层", Toast.LENGTH_LONG).show();
            return;
        }
        // Read once before the task starts and captured as final, so compute converts every table
        // from the same path.
        final String dataPath = ConfigManager.getInstance().getOpenedDataPath();
        new LoadingTask(this, "导出Shape中...", new TaskCallback() {
            @Override
            public Object compute() {
                // The folder is created before any file is written; if it already exists, mkdirs
                // simply returns false and the loop still runs.
                new File(getExportDir()).mkdirs();
                StringBuilder failed = new StringBuilder();
                for (TableInfo table : chosen) {
                    // Files are named by table name, not title: a table named XB goes to
                    // <base>/导出/XB.shp.
                    String shapeFile = getExportDir() + table.getTableName() + ".shp";
                    int result = mzShapeIO.zdbToShape(dataPath, shapeFile, table.getTableName(), "UTF-8", "UTF-8", false);
                    // Zero counts as success; any other code is recorded and the loop carries on.
                    // Example: two tables where only the second returns -1 give the single line
                    // "<title2> 导出失败(-1)", and the first table is not mentioned.
                    if (result != 0) {
                        failed.append(table.getTitle()).append(" 导出失败(").append(result).append(")\n");
                    }
                }
                // compute always returns a String, which is what makes the cast in onResult hold.
                return failed.length() == 0 ? "导出成功:" + getExportDir() : failed.toString();
            }

            @Override
            public boolean onResult(Context context, Object result) {
                DialogHelper.showDefaultTitleMessage(context, (String) result);
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }).execute();
    }
}
