/*
 * Shows the advanced settings screen for one layer. onInitialize inflates the layout and resolves
 * the layer's field info from ConfigManager by the intent's table name. It then titles the page
 * with the layer name and places an AdvancedSettingFragment in the content container. Public
 * getters expose the stored layer name, table name and field info.
 */
package cn.dradavo.mapzone.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AdvancedSettingFragment;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;

/**
 * 高级设置页面
 * 对应的布局文件
 * activity_feature_layer_advanced_setting
 */

public class FeatureLayerAdvancedSetting_new extends MzTitleBarActivity {
    String layerName;
    String tableName = "";
    LayerFieldInfo featureLayer;

    private void loadLayer() {
        RunLogger.log("");
        layerName = getIntent().getStringExtra("FeatureLayerName");
        tableName = getIntent().getStringExtra("TableName");
        ConfigManager BaseManager = ConfigManager.getInstance();
        // The table name must resolve in ConfigManager; the result is kept for getFeatureLayer.
        featureLayer = BaseManager.getTable(tableName).getLayerFieldInfo();
    }

    public String getLayerName() {
        return layerName;
    }

    public LayerFieldInfo getFeatureLayer() {
        return featureLayer;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // 标题栏上面的内容 + 内容区
        setContentView(R.layout.activity_feature_layer_advanced_setting);
        // loadLayer runs before the title is set because the title uses layerName.
        loadLayer();
        setTitle("高级设置" + " (" + layerName + ")");
        setTitle("高级设置" + " (" + layerName + ")");
        // 显示高级设置子页面
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AdvancedSettingFragment fpg = new AdvancedSettingFragment();
        ft.replace(R.id.activity_advanced_setting, fpg);
        ft.commit();
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returns false, so back is not intercepted on this screen.
        return false;
    }

}
