/*
 * Lets the user pick at most one polygon layer of the current map, other than the layer named by
 * the intent, for that layer's no-crossing-boundary setting. onInitialize reads the layer name and
 * the stored table name, loadTableNames builds the candidate list and the starting selection, and
 * then initView and initListSelection attach the adapter and the click handlers. selectedIndex and
 * initialIndex are shared by every handler: taps change only selectedIndex, and the confirm, back
 * and retry paths compare it with initialIndex to decide whether to broadcast the choice or ask
 * before discarding it.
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
import cn.dradavo.mapzone.adapter.FieldListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TableNameBean;
import cn.dradavo.mapzone.common2.AppConfig;

import app.map.layer.FeatureLayer;

import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class ForbidStrideBoundaryActivity extends MzTitleBarActivity {
    private String layerName;
    private ListView listView;
    private ArrayList<TableNameBean> tableList;
    private FieldListAdapter<TableNameBean> adapter;
    // 当前选中的索引
    private int selectedIndex = -1;
    // 初始选中的索引，用于判断是否发生改变
    private int initialIndex = -1;


    private void initListSelection() {
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a new row selects it and tapping the selected row clears it. For
                // example, with row 2 selected, tapping 2 gives -1 and tapping 4 gives 4.
                if (selectedIndex != position) {
                    selectedIndex = position;
                } else {
                    selectedIndex = -1;
                }
                // The adapter keeps its own copy of the position, so it must be updated and
                // redrawn after every change.
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            }

        });
    }

    private void showDiscardDialog() {
        DialogHelper.getInstance().showCancelableMessage(this, AppConfig.appName, "是否放弃修改", false, new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                // The cancel button keeps the user on the screen. Any other button in the dialog
                // discards the change by closing the activity without a broadcast.
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Returns null when the map has no feature layers, and an empty list when every layer is
     * filtered out. As a side effect it sets selectedIndex and initialIndex when a kept layer's
     * physical table name equals the stored value.
     */
    private ArrayList<TableNameBean> loadTableNames(String intentLayerAdvanceSEValue) {
        RunLogger.log("");
        ArrayList<TableNameBean> tableNameBeansList = new ArrayList<>();

        // 获取当前地图当中的要素图层
        List<FeatureLayer> featureLayers = (List) MapzoneApplication.getInstance().getGeoMap().getFeatureLayers();

        if (featureLayers != null && featureLayers.size() >= 1) {
            int index = 0;
            for (FeatureLayer featureLayer : featureLayers) {
                // The layer being configured is never offered as its own boundary.
                if (featureLayer.getLayerName().equals(layerName)) {
                    continue;
                }
                // 获取图层几何类型
                String geometryType = geometryTypeLabel(featureLayer);
                // Only point and line layers are dropped, so polygon layers and layers of any
                // unlisted geometry type stay in the list.
                if (geometryType.equals("点") || geometryType.equals("线")) {
                    continue;
                }
                TableNameBean tableNameBean = new TableNameBean();
                TableInfo tableInfo = featureLayer.getTable();
                // tableName--物理表名
                String tableName = tableInfo.getTableName();
                tableNameBean.setTableName(tableName);
                // tableAliasName--显示名
                String tableAliasName = tableInfo.getTableAliasName();
                tableNameBean.setTableAliasName(tableAliasName);
                tableNameBeansList.add(tableNameBean);
                // 获取之前存储的表名值，循环去判断是否相等，相等则选中，将之前选中的标记
                if (tableName.equals(intentLayerAdvanceSEValue)) {
                    // 记录初始索引位置
                    selectedIndex = index;
                    initialIndex = selectedIndex;
                }
                // index counts only the layers that were kept, so it matches the row position in
                // the list. If the second polygon layer has the stored table name, both indexes
                // become 1, even when skipped layers came before it.
                index++;
            }
            return tableNameBeansList;

        }
        return null;
    }


    /**
     * Reduces the layer's geometry type to one of three labels, with single and multi variants
     * sharing a label. Any other type falls to the default label.
     */
    private String geometryTypeLabel(FeatureLayer featureLayer) {
        String geometryType;
        switch (featureLayer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                geometryType = "点";
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                geometryType = "线";
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                geometryType = "面";
                break;
            default:
                geometryType = "未知类型";
        }
        return geometryType;
    }

    //初始化控件
    private void initView() {
        listView = findViewById(R.id.lv_forbid_stride_boundary);
        // The adapter is given the starting selection, so the stored layer is highlighted when the
        // screen opens.
        adapter = new FieldListAdapter<>(this, tableList, selectedIndex);
        listView.setAdapter(adapter);
        addTextMenuItem("确定", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("确认禁止超边界图层");
                // A broadcast is sent only when the selection differs from the one at start.
                // Confirming without a change simply closes the screen.
                if (initialIndex != selectedIndex) {
                    //发送广播
                    Intent intent = new Intent("FORBIDSTRIDEBOUNDARY");
                    // An empty string tells the receiver that the setting was cleared. For
                    // example, if initialIndex is 1 and selectedIndex is -1, the value sent is "".
                    intent.putExtra("INTENTLAYERADVANCESEVALUE", (selectedIndex == -1) ? "" : adapter.getItem(selectedIndex).getTableName());
                    intent.putExtra("FeatureLayerName", layerName);
                    LocalBroadcastManager.getInstance(ForbidStrideBoundaryActivity.this).sendBroadcast(intent);
                }
                finish();
            }
        });
    }

    @Override
    public boolean canRetry() {
        // When the selection is unchanged, the screen closes at once. Otherwise closing waits on
        // the discard dialog. The method returns false in both cases.
        if (initialIndex != selectedIndex) {
            showDiscardDialog();
        } else {
            finish();
        }
        return false;
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returning true stops the default back handling so that the discard dialog decides
        // whether to close.
        if (initialIndex != selectedIndex) {
            showDiscardDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        reportMessage("禁止超边界");
        setContentView(R.layout.activity_forbid_stride_boundary);
        //获得图层名称和存储的表名
        Intent intent = getIntent();
        layerName = intent.getStringExtra("FeatureLayerName");
        String intentLayerAdvanceSETitle = intent.getStringExtra("INTENTLAYERADVANCESETITLE");
        String intentLayerAdvanceSEValue = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");

        if (!TextUtils.isEmpty(intentLayerAdvanceSETitle)) {
            setTitle(intentLayerAdvanceSETitle + " (" + layerName + ")");
        }
        // Must run before initView, because the adapter is built from tableList and selectedIndex,
        // and both are set here.
        tableList = loadTableNames(intentLayerAdvanceSEValue);
        initView();
        initListSelection();
    }

}
