/*
 * Lists a layer's attribute auto-fill rules and lets the user open, add or delete them.
 * onInitialize sets the layout, and setupPage reads the layerName extra, resolves the database
 * table name and builds the list. onSafeResume reloads the rules from the table's LayerFieldInfo
 * on every resume, so changes made in AutoFillFieldValueActivity appear on return. Opening, adding
 * or deleting a rule sets dataChanged, and leaving with back then sends a local broadcast with the
 * action 属性自动填写.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AttributeFillAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;

import com.draderio.data.core.bean.AutoFillBean;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import app.map.layer.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理图层属性自动填写字段的更新或者添加操做
 */
public class AttributeAutoFillActivity extends MzTitleBarActivity {

    private String tableName;
    private String layerName;
    private AttributeFillAdapter fillAdapter;
    /**
     * Set on any open, add or confirmed delete, even if the editor saves nothing; it is read only
     * when back is pressed.
     */
    private boolean dataChanged = false;
    /**
     * resolveTableName reads the TableName extra from this intent, so loadLayerName must store it
     * first.
     */
    private Intent layerIntent;

    private List<AutoFillBean> getAutoFillItems() {
        RunLogger.log("");
        List<AutoFillBean> fillBeans = new ArrayList<AutoFillBean>();
        LayerFieldSet table = getLayerTable();
        if (table != null) {
            // Returns the table's own list when a table exists, otherwise a fresh empty list.
            fillBeans = table.getAutoFillBeans();
        }
        return fillBeans;
    }

    private LayerFieldInfo getLayerTable() {
        RunLogger.log("");
        LayerFieldInfo table = null;
        TableInfo t = ConfigManager.getInstance().getTableByName(tableName);
        if (t != null) {
            table = t.getLayerFieldInfo();
        }
        return table;
    }

    private void setupPage() {
        // This must run before initView, because the adapter is created with the tableName
        // resolved here.
        loadLayerName();
        String title = "属性自动填写（" + layerName + ")";
        setTitle(title);

        RunLogger.log("");
        initView();
    }

    private String loadLayerName() {
        RunLogger.log("");
        this.layerIntent = getIntent();
        layerName = layerIntent.getStringExtra("layerName");
        // A missing extra becomes empty, which makes resolveTableName return an empty table name.
        if (TextUtils.isEmpty(layerName)) {
            layerName = "";
        }

        tableName = resolveTableName(layerName);
        return layerName;
    }

    private String resolveTableName(String name) {
        RunLogger.log("");
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String table = "";
        // 通过图层名称获取数据库表格名称
        FeatureLayer mpFeatureLayer = MapzoneApplication.getInstance().getGeoMap().getLayer(name);
        TableInfo tableInfo = null;
        // When the map has no layer with that name, the table comes from the intent's TableName
        // extra instead of the layer's data source.
        if (mpFeatureLayer == null) {
            String layerTableName = layerIntent.getStringExtra("TableName");
            tableInfo = ConfigManager.getInstance().getTable(layerTableName);
        } else {
            tableInfo = ConfigManager.getInstance().getTable(mpFeatureLayer.getSource().getName());
        }
        // Stays empty when neither path finds a table config.
        if (tableInfo != null) {
            table = tableInfo.getTableName();
        }
        return table;
    }

    private void initView() {
        ListView fillListView = (ListView) findViewById(R.id.lv_attribute_auto_fill_activity);
        // The adapter starts without data; onSafeResume fills it.
        fillAdapter = new AttributeFillAdapter(this, tableName);
        fillListView.setAdapter(fillAdapter);
        fillListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("点击属性自动填写项");
                AutoFillBean item = (AutoFillBean) parent.getAdapter().getItem(position);
                dataChanged = true;
                startFillEditor(position, item);
            }
        });


        findViewById(R.id.fl_btn_add_attribute_auto_fill).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("新增属性自动填写项");

                addFillItem();
            }
        });

    }

    public void addFillItem() {
        RunLogger.log("");
        LayerFieldInfo table = getLayerTable();
        if (table == null) {
            return;
        }



        dataChanged = true;
        // The last adapter index is passed with a null fillBean. For example, with three rules the
        // editor receives position 2; with none it receives -1.
        startFillEditor(fillAdapter.getCount() - 1, null);
    }

    public void confirmDeleteItem(int position) {
        AutoFillBean fillBean = fillAdapter.getItem(position);
        // The dialog names the rule by the field's alias in the layer table.
        String message = "确定删除【" + AttributeFillAdapter.getFieldAlias(getLayerTable(), fillBean.getFieldName()) + "】字段的自动填写信息？";
        DialogHelper.SafeClickListener positiveListener = new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                if (view.getId() == R.id.dialog_sure) {
                    setActionInfo("确定删除自动填写信息");
                    dataChanged = true;
                    LayerFieldInfo table = getLayerTable();
                    // The rule is removed from the table's own list, which is then given to the
                    // adapter. Position is an adapter row, so the adapter must list rules in the
                    // same order as getAutoFillBeans.
                    List<AutoFillBean> fillBeans = table.getAutoFillBeans();
                    fillBeans.remove(position);
                    fillAdapter.setData(fillBeans);
                    fillAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        };
        DialogHelper.getInstance().showCancelableMessage(this, AppConfig.appName, message,  false, positiveListener);

    }

    @Override
    protected boolean isBackIntercepted() {
        // The broadcast is sent only when something was opened, added or deleted during this
        // visit.
        if (dataChanged) {
            Intent intent = new Intent("属性自动填写");
            LocalBroadcastManager.getInstance(AttributeAutoFillActivity.this).sendBroadcast(intent);
        }
        return false;
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Reloading here also covers the first display, since initView leaves the adapter empty.
        List<AutoFillBean> fillBeans = getAutoFillItems();
        fillAdapter.setData(fillBeans);
        fillAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        reportMessage("属性自动填写界面初始化");
        setContentView(R.layout.activity_attribute_auto_fill);
        setupPage();
    }


    private void startFillEditor(int position, AutoFillBean fillBean) {
        Intent intent = new Intent(getBaseContext(), AutoFillFieldValueActivity.class);
        // The resolved table name is sent under the key layerName, so the editor receives the
        // table name, not the layer name.
        intent.putExtra("layerName", this.tableName);
        intent.putExtra("position", position);
        intent.putExtra("fillBean", fillBean);
        this.startActivity(intent);
    }
}
