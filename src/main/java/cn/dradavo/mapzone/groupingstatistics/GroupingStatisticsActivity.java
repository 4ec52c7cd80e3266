/*
 * Collects the grouping and statistics fields for one table and hands them to
 * GroupingStatisticsPresenter to build a grouped statistics view. initData builds a GroupingInfo
 * from the intent's table name and optional filter SQL. Tapping either field opens
 * GroupingStatisticsSettingActivity with the current GroupingInfo and a setting type, and the
 * edited GroupingInfo comes back in a broadcast that MBroadcastReceiver stores. onSafeResume
 * writes the chosen fields into the two text views, and the "统计" menu item shows statistics only
 * after both are filled. The GroupingInfo is also kept across recreation through instance state.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupingStatisticsActivity extends MzTitleBarActivity {
    private TextView groupingTextView; //分组字段名
    private TextView statisticsTextView;//统计字段名
    private MBroadcastReceiver receiver;
    private String tableName;//图层名称，用来获取字段名的
    private GroupingInfo groupingInfo;
    private GroupingStatisticsPresenter groupingPresenter;

    /**
     * Replaces groupingInfo with the broadcast's grouping_info extra, which onSafeResume displays;
     * a broadcast without that extra sets it to null, and then nothing is shown.
     */
    public class MBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GroupingInfo
                    info = (GroupingInfo) intent.getSerializableExtra("grouping_info");
            groupingInfo = info;
        }
    }

    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // The receiver is registered before the setting screen starts so that its result
            // broadcast has a listener; the null check in registerResultReceiver means this
            // happens once.
            registerResultReceiver();
            // The statistics view sends type 2 and any other view sends 1 for grouping; the
            // setting screen reads it as SETTING_TYPE.
            int type = v.getId() == R.id.tv_statistics_field_grouping_statistics ? 2 : 1;
            Intent intent = new Intent(context, GroupingStatisticsSettingActivity.class);
            intent.putExtra("SETTING_TYPE", type);
            intent.putExtra("grouping_info", groupingInfo);
            startActivity(intent);
        }

    };

    /**
     * 两个选择字段都不应该为空
     */
    private boolean checkFieldsSelected() {
        RunLogger.log("");
        // The check reads the text views filled by showGroupingInfo, and an empty field list
        // formats to "" and fails here.
        if (TextUtils.isEmpty(groupingTextView.getText())) {
            Toast.makeText(this, "请选择分组字段", Toast.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.isEmpty(statisticsTextView.getText())) {
            Toast.makeText(getBaseContext(), "请选择统计字段", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 分组
     */
    private void confirmGrouping() {
        // Passes the current GroupingInfo, including any filter SQL, to the presenter.
        groupingPresenter.showStatistics(groupingInfo);
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The layout must be set before initViews, because initData looks up the presenter's
        // container and initViews binds the text views.
        setContentView(R.layout.activity_grouping_statistics);
        setTitle("分组统计");
        addTextMenuItem("统计", new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                if (checkFieldsSelected()) {
                    confirmGrouping();
                }
            }
        });
        initViews();
    }

    private void initViews() {

        // initData must run first because the filter check below reads groupingInfo.
        initData();

        groupingTextView = (TextView) findViewById(R.id.tv_grouping_field_grouping_statistics);
        statisticsTextView = (TextView) findViewById(R.id.tv_statistics_field_grouping_statistics);
        groupingTextView.setOnClickListener(clickListener);
        statisticsTextView.setOnClickListener(clickListener);


        //显示过滤条件
        if (!TextUtils.isEmpty(groupingInfo.getFilterSql())) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.tv_statistics_field_grouping_filter_ll);
            TextView queryFilterStrTextView = (TextView) findViewById(R.id.tv_statistics_field_grouping_filter);
            linearLayout.setVisibility(View.VISIBLE);
            String sqlFilterStr = getIntent().getStringExtra("QUERYFILTERSTR");
            if (!TextUtils.isEmpty(sqlFilterStr)) {
                // QUERYFILTERSTR holds ';'-separated fieldName:values entries, e.g.
                // "TYPE:01,02;AREA:5"; each entry needs a colon, and any text after a second colon
                // is dropped.
                String[] filterStrArray = sqlFilterStr.split(";");
                String showStr = "";
                for (String s : filterStrArray
                ) {
                    String fieldName = s.split(":")[0];
                    String filterSQL = s.split(":")[1];
                    // Each named field must exist in the table config, because its alias replaces
                    // the raw name in the display.
                    FieldInfo fieldInfo = ConfigManager.getInstance().getTable(tableName).getField(fieldName);
                    fieldName = fieldInfo.alias;
                    // For dictionary fields, each comma-separated code is swapped for its item
                    // name where one exists, e.g. codes 01,02 with only 01 in the dictionary
                    // become that name followed by ,02.
                    if (fieldInfo.hasDictionary()) {
                        //获取字典表
                        Dictionary dictionary = ConfigManager.getInstance().getDictionary(fieldInfo);
                        //按照字典表匹配数据
                        String[] ms = filterSQL.split(",");
                        String newFilterSQL = "";
                        for (String c : ms) {
                            DictionaryItem dictionaryItem = dictionary.getItem(c);
                            if (dictionaryItem != null) {
                                newFilterSQL += ("," + dictionaryItem.name);//优先用名字代替编码
                            } else newFilterSQL += ("," + c);
                        }
                        // Every item was appended with a leading comma, so dropping the first one
                        // turns ",A,B" into "A,B".
                        filterSQL = newFilterSQL.replaceFirst(",", "");
                    }
                    // Entries become "alias : values" lines joined by newlines, and the first has
                    // no leading newline.
                    showStr = TextUtils.isEmpty(showStr) ? fieldName + " : " + filterSQL : showStr + "\n" + fieldName + " : " + filterSQL;
                }
                queryFilterStrTextView.setText(showStr);
            }
        }
    }

    private void initData() {
        String tableName = getIntent().getStringExtra("grouping_statistics_table_name");
        String sqlFilter = getIntent().getStringExtra("QUERYFILTERSQL");
        this.tableName = tableName;
        groupingInfo = new GroupingInfo(tableName);
        groupingInfo.setUseAbsolutePath(true);
        if (!TextUtils.isEmpty(sqlFilter)) {
            groupingInfo.setFilterSql(sqlFilter);
        }
        //职责：处理表格
        groupingPresenter = new GroupingStatisticsPresenter((ViewGroup) findViewById(R.id.layout_grouping_statistics_view_activity));

    }

    private void registerResultReceiver() {
        if (receiver == null) {
            receiver = new MBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("grouping_statistics_setting_result");
            // From API 33 the flag overload is used with RECEIVER_NOT_EXPORTED, so only broadcasts
            // from this app reach the receiver, such as the package-targeted one the setting
            // screen sends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
        }
    }

    /**
     * @param layername 表名
     */
    private LayerFieldInfo loadTableInfo(String layername) {
        // Returns null for an empty name or a table ConfigManager cannot find; formatNames then
        // shows the raw field names.
        if (TextUtils.isEmpty(layername))
            return null;
        TableInfo tableInfo = ConfigManager.getInstance().findTable(layername);
        if (tableInfo != null)
            return tableInfo.getLayerFieldInfo();
        return null;
    }

    /**
     * 数据还原
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("TAG", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // The restored GroupingInfo replaces the one initData built, which keeps the selected
        // fields across recreation; onSafeResume then displays it.
        Serializable temp = savedInstanceState.getSerializable("groupingInfo");
        if (temp != null && temp instanceof GroupingInfo) {
            groupingInfo = (GroupingInfo) temp;
            Log.i("TAG", "get info = " + groupingInfo);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (groupingInfo != null) {
            // Written under the same key that onRestoreInstanceState reads.
            outState.putSerializable("groupingInfo", groupingInfo);
        }
    }

    // 存
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        // The framework calls this overload only for activities with a persistable mode; it writes
        // the same key as the one-argument version.
        Log.i("TAG", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
        if (groupingInfo != null) {
            savedInstanceState.putSerializable("groupingInfo", groupingInfo);
            Log.i("TAG", "put info = " + groupingInfo);
        }
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        // The receiver exists only if a field was tapped, hence the null check; this pairs with
        // registerResultReceiver.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Runs on first display and on return from the setting screen, so the text views follow
        // groupingInfo as the receiver updates it.
        if (groupingInfo != null) {
            showGroupingInfo(groupingInfo);
        }
    }

    /**
     * @param groupingInfo 显示已选择的字段
     */
    private void showGroupingInfo(GroupingInfo groupingInfo) {
        RunLogger.log("");
        final LayerFieldInfo layerInfo = loadTableInfo(groupingInfo.getTableName());
        this.groupingTextView.setText(formatNames(groupingInfo.getGroupingFields(), layerInfo));
        this.statisticsTextView.setText(formatNames(groupingInfo.getStatisticsFields(), layerInfo));
    }

    /**
     * Joins names with commas, using the FieldInfo text where the layer has the field and the raw
     * name otherwise, e.g. [A, B] with only A known gives A's FieldInfo text followed by ",B"; an
     * empty list yields "".
     */
    private String formatNames(ArrayList<String> listName, LayerFieldInfo layerInfo) {
        RunLogger.log("");
        StringBuffer formatResult = new StringBuffer();
        int count = listName.size();
        for (int index = 0; index < count; index++) {
            String fieldName = listName.get(index);
            if (layerInfo != null) {
                FieldInfo fieldInfo = layerInfo.getField(fieldName);
                if (fieldInfo != null) {
                    fieldName = fieldInfo.toString();
                }
            }
            formatResult.append(fieldName);
            if (index != count - 1) {
                formatResult.append(",");
            }
        }
        return formatResult.toString();
    }
}
