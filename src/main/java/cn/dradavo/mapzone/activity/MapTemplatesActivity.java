/*
 * Shows the project templates stored as JSON files in the dttemplates asset folder and binds them
 * into a template list and a detail list. onInitialize lists the folder and starts an AsyncTask
 * that parses every file off the UI thread, and onPostExecute builds the adapter back on the UI
 * thread. The confirm menu item returns result code 12 with the extra maptemplate set to true and
 * finishes.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TemplateAdapter;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;

import mz.gis.map.engine.core.project.create.TemplateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapTemplatesActivity extends MzTitleBarActivity {
    private ListView templateListView;
    private ListView templateDetailListView;
    /**
     * Assigned only after the templates load successfully; it stays null if loading fails.
     */
    private TemplateAdapter templateAdapter;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_maptemplate_main);

        setTitle("工程模板");
        reportMessage("工程模板");

        addTextMenuItem("确定", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                Intent intent = new Intent();
                intent.putExtra("maptemplate", true);
                setResult(12, intent);

                finish();
            }
        });


        findListViews();
        RunLogger.log("MapTemplatesActivity，工程模板");

        try {
            // If the folder cannot be listed, no task starts and both lists stay empty.
            String[] templateStrings = getResources().getAssets().list("dttemplates");
            new LoadTemplatesTask().execute(templateStrings);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returning false leaves back handling to the base class.
        return false;
    }

    private void findListViews() {
        templateListView = (ListView) findViewById(R.id.maptemplate_list);
        templateDetailListView = (ListView) findViewById(R.id.maptemplate_detail_list);
    }

    /**
     * Reads the whole asset into one string with line breaks dropped, then removes every tab and
     * space before parsing, so a JSON value written as "a b" is parsed as "ab". Read and parse
     * exceptions propagate to the caller.
     */
    private JSONObject readAssetJson(String fileName) throws JSONException, IOException {
        InputStream inputStream = this.getResources().getAssets().open(fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        String jsonString = sb.toString().replaceAll("\t", "");
        jsonString = jsonString.replaceAll(" ", "");

        JSONObject jsonObject = new JSONObject(jsonString);

        return jsonObject;
    }

    private class LoadTemplatesTask extends AsyncTask<String, Void, List<TemplateInfo>> {
        @Override
        protected List<TemplateInfo> doInBackground(String... templateJsonfileNames) {
            // One TemplateInfo per file name, in the order the asset listing returned them.
            List<TemplateInfo> templateInfoList = new ArrayList<TemplateInfo>();
            try {
                for (String jsonFileName : templateJsonfileNames) {
                    // 添加模型信息
                    TemplateInfo model = new TemplateInfo();
                    model.fromJson(readAssetJson("dttemplates/" + jsonFileName));
                    templateInfoList.add(model);
                }
                return templateInfoList;
            } catch (JSONException e) {
                Log.e("MapTemplatesActivity", "JSONException:" + e.getMessage());

            } catch (IOException e) {
                Log.e("MapTemplatesActivity", "JSONException:" + e.getMessage());
            }
            // Reached when any single file cannot be read or parsed; the whole load is abandoned
            // and null is returned instead of a partial list.
            return null;
        }


        @Override
        protected void onPostExecute(List<TemplateInfo> templateInfos) {
            super.onPostExecute(templateInfos);
            // A null result leaves both lists empty; the cause has only been logged.
            if (templateInfos != null) {
                templateAdapter = new TemplateAdapter(MapTemplatesActivity.this, templateInfos);
                templateListView.setAdapter(templateAdapter);

                templateAdapter.bindDetailList(templateDetailListView);//把第一个显示出来
            }
        }
    }
}
