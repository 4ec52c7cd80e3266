/*
 * Shows query results one record per ViewPager page, with back and next buttons, a return to the
 * result list and a close action that resets the main page state. queryData and context must be
 * set before createView (newInstance does both), because getTableName and setupPager read
 * queryData. createView binds the views, builds the adapter from queryData, opens on
 * queryData.position and registers a local broadcast receiver. On "custorm_setting", that receiver
 * writes the sent value into the field settings of the first selected feature's layer, saves them
 * and refreshes the adapter. PageChangeListener reads the package-private adapter and queryData
 * fields.
 */
package cn.dradavo.mapzone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.QueryResultActivity;
import cn.dradavo.mapzone.adapter.QueryItemAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.QueryData;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.FileUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;

import app.map.data.FeatureRecord;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import java.util.ArrayList;
import java.util.List;

public class QueryItemFragment extends BaseFragment {
    private ViewPager viewPager;
    private Context context;

    /**
     * Package-private so PageChangeListener can reach it; created in setupPager and released in
     * onDestroyViewBody.
     */
    QueryItemAdapter adapter;
    QueryData queryData;

    /**
     * Field settings of the first selected feature's layer. It stays null when nothing is selected
     * or that layer is not a FeatureLayer, and then the settings receiver skips its update.
     */
    private LayerFieldInfo layer;


    /**
     * 加载当前图元所在图层,用于读取对应设置
     */
    private void loadCurrentLayer() {
        List<FeatureRecord> choseFeatures = MapzoneApplication.getInstance().getMapControl().getGeoMap().getSelectedFeatures();
        // With no selected feature, the layer field keeps its previous value.
        if (choseFeatures.size() == 0) {
            return;
        }
        MapLayer MapLayer = choseFeatures.get(0).getLayer();
        if (MapLayer instanceof FeatureLayer) {
            String layerName = ((FeatureLayer) MapLayer).getSource().getName();
            LayerFieldInfo layer = ConfigManager.getInstance().getLayerConfig(layerName).getFieldInfo();
            this.layer = layer;
        }
    }

    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context1, Intent intent) {
            new StartupTask(getActivity()) {
                @Override
                public void run_try(Context t) throws Exception {
                    if (intent == null) {
                        return;
                    }
                    // Only the "custorm_setting" action is handled; other actions fall through
                    // with no effect.
                    switch (intent.getAction()) {
                        case "custorm_setting": {
                            // 更新图层设置
                            String temValue = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            if (layer != null) {
                                // A missing or empty extra is stored as an empty string.
                                layer.setAdvancedValue(TextUtils.isEmpty(temValue) ? "" : temValue);
                                // Written to the config path first, then the adapter is refreshed.
                                layer.save(FileUtils.getConfigPath());
                                adapter.refresh();
                            }
                            break;
                        }
                    }
                }
            };
        }
    };

    /**
     * 注册设置变更监听
     */
    private void registerSettingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("custorm_setting");
        // Registered from createView; onStartBody unregisters this same receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingReceiver, filter);
    }

    /*************************
     * 获取表名称
     *************************/
    private String getTableName() {
        String tableName = queryData.queryBean.tableName;
        // Uses TableInfo's toString when the config knows the table, and otherwise falls back to
        // the raw table name.
        TableInfo table = ConfigManager.getInstance().getTable(tableName);
        if (table != null) {
            return table.toString();
        }
        return tableName;
    }

    /*************************
     * 打开查询结果页面
     *************************/
    private void openQueryResult() {

        // Passes the query bean, plus its table name and filter as separate extras, then closes
        // this detail view.
        Intent intent = new Intent(context, QueryResultActivity.class);
        intent.putExtra("queryBean", queryData.queryBean);
        intent.putExtra("tableName", queryData.queryBean.tableName);
        intent.putExtra("filter", queryData.queryBean.filter);
        context.startActivity(intent);
        close();
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.btn_back_query_item_fragment) {
                openQueryResult();
            } else if (id == R.id.fragment_queryitem_back) {
                // Back button: on page 0 the index would become -1, so a toast shows instead of
                // moving.
                int cureentPos = viewPager.getCurrentItem();
                cureentPos--;
                if (cureentPos < 0) {
                    Toast.makeText(v.getContext(), "当前已经是第一条记录。", Toast.LENGTH_LONG).show();
                    return;
                }
                viewPager.setCurrentItem(cureentPos, true);

            } else if (id == R.id.fragment_queryitem_next) {
                // Next button: with count 5, page 4 would move to 5, which is not below count, so
                // a toast shows instead.
                int cureentPos = viewPager.getCurrentItem();
                cureentPos++;
                if (cureentPos < queryData.queryBean.count) {
                    viewPager.setCurrentItem(cureentPos, true);
                } else {
                    Toast.makeText(v.getContext(), "当前已经最后一条记录。", Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other id, here the close button, closes the detail view.
                close();
            }
        }
    };


    /**
     * 关闭查询详情，恢复主页面状态
     */
    public void close() {
        // Called by the close button and after opening the result list.
        MainPageStateBiz.getInstance().setState(0);
    }

    /****************************
     * 生命周期
     ***************************/
    @Override
    public void onCreateBody(Bundle b) {
        super.onCreateBody(b);
        if (getArguments() != null) {
            getArguments().getInt("index");
        }
    }

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();

        // 移除设置监听
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingReceiver);
    }

    @Override
    public void onPauseBody() throws Exception {
        super.onPauseBody();

    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        // adapter is still null if the view was never created, so it is checked before release.
        if (adapter != null) {
            adapter.release();
        }
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.tv_table_name_query_item_fragment)).setText(getTableName());
        view.findViewById(R.id.btn_back_query_item_fragment).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_close_query_item_fragment).setOnClickListener(clickListener);
        viewPager = (ViewPager) view.findViewById(R.id.vp_location_data_query_item_fragment);
        view.findViewById(R.id.fragment_queryitem_back).setOnClickListener(clickListener);
        view.findViewById(R.id.fragment_queryitem_next).setOnClickListener(clickListener);
        // setupPager builds the adapter from queryData before the current layer is loaded.
        setupPager(viewPager);
        // 加载当前图层，读取图层提示设置
        loadCurrentLayer();
    }

    public void setQueryData(QueryData queryData) {
        this.queryData = queryData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only index goes into the arguments bundle; context and queryData are set as plain fields.
     */
    public static QueryItemFragment newInstance(int index, Context context, QueryData queryData) {
        QueryItemFragment queryItemFragment = new QueryItemFragment();
        queryItemFragment.setContext(context);
        queryItemFragment.setQueryData(queryData);
        Bundle args = new Bundle();
        args.putInt("index", index);
        queryItemFragment.setArguments(args);
        return queryItemFragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_item, container, false);
        // Views and the adapter are set up before the receiver is registered, so adapter.refresh
        // has an adapter when a broadcast arrives.
        bindViews(view);
        // 注册消息监听
        registerSettingReceiver();
        reportMessage("执行查询");
        RunLogger.log("QueryItemFragment，执行QueryItemFragment");
        return view;
    }


    private void setupPager(ViewPager viewPager) {
        adapter = new QueryItemAdapter(getContext(), queryData);
        // The listener gets this fragment so it can reach adapter and queryData; it is attached
        // before the adapter and the starting page are set.
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        viewPager.setAdapter(adapter);
        // Opens on the record index carried in queryData.position.
        viewPager.setCurrentItem(queryData.position);
    }

}
