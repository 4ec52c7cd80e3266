/*
 * Lists the layer's three advanced settings with their current values and keeps them in step with
 * the editor screens. onCreateView takes the layer info and table name from the host activity,
 * which must be FeatureLayerAdvancedSetting_new, then builds the rows and registers a local
 * receiver for the three titles. Tapping a row starts an editor for that title. The editor's
 * broadcast, whose action is the title, updates layerInfo, which is saved to the config path
 * before the rows are rebuilt. The receiver is unregistered in onDestroyView, so updates only
 * arrive while the view exists.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AttributeAutoFillActivity;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSetting_new;
import cn.dradavo.mapzone.project.FileUtils;

import com.draderio.base.data.table.LayerFieldInfo;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;

import java.util.ArrayList;

/**
 * The advanced settings of the layer that FeatureLayerAdvancedSetting_new shows: the fields a
 * fuzzy search looks in ("查询字段定义"), the fields a query result shows ("查询显示字段") and the
 * fields that fill in by themselves ("属性自动填写"), each with its current value. A row opens
 * FeatureLayerAdvancedSettingItem to pick the fields (AttributeAutoFillActivity for the fills); its
 * broadcast, whose action is the row's title, brings the choice back, and it is saved with the
 * layer's settings.
 */
public class AdvancedSettingFragment extends Fragment {
    private static final String SEARCH_FIELDS = "查询字段定义";
    private static final String SHOW_FIELDS = "查询显示字段";
    private static final String AUTO_FILL = "属性自动填写";
    /**
     * The order of TITLES is the order of the rows, and the tapped position indexes this array. It
     * also supplies the actions of the receiver's filter, so adding a setting here changes both.
     */
    private static final String[] TITLES = {SEARCH_FIELDS, SHOW_FIELDS, AUTO_FILL};

    private LayerFieldInfo layerInfo;
    private String tableName;
    private ArrayAdapter<String> rowAdapter;
    private final ArrayList<String> rows = new ArrayList<>();

    private final BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The edited value comes back under the same extra key that the editor was launched
            // with.
            String value = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
            if (SEARCH_FIELDS.equals(intent.getAction())) {
                layerInfo.setSearchFields(value);
            } else if (SHOW_FIELDS.equals(intent.getAction())) {
                // For the shown fields, both the list form and the comma string are stored.
                layerInfo.setShowFieldList(intent.getStringArrayListExtra("SHOWFIELDSFORQUERYRESULT"));
                layerInfo.setShowFields(value);
            }
            // Saved on every broadcast, so the edit persists even if the screen is left without
            // another action.
            layerInfo.save(FileUtils.getConfigPath());
            refreshRows();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_setting, container, false);
        // A ClassCastException follows if the fragment is hosted by any other activity.
        FeatureLayerAdvancedSetting_new activity = (FeatureLayerAdvancedSetting_new) getActivity();
        layerInfo = activity.getFeatureLayer();
        tableName = activity.getTableName();
        RunLogger.log("AdvancedSettingFragment，图层高级设置");

        ListView listView = view.findViewById(R.id.lv_advanced_setting);
        // The adapter wraps rows itself, so refreshRows only needs to refill the list and notify
        // it.
        rowAdapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_tv_item, rows);
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View item, int position, long id) {
                setActionInfo(TITLES[position]);
                if (AUTO_FILL.equals(TITLES[position])) {
                    startActivity(new Intent(getActivity(), AttributeAutoFillActivity.class)
                            .putExtra("layerName", activity.getLayerName()).putExtra("TableName", tableName));
                    return;
                }
                Intent intent = new Intent(getActivity(), FeatureLayerAdvancedSettingItem.class);
                intent.putExtra("TableName", tableName);
                intent.putExtra("INTENTLAYERADVANCESETITLE", TITLES[position]);
                // The current value is passed along, so the editor opens with the existing choice.
                intent.putExtra("INTENTLAYERADVANCESEVALUE", valueOf(TITLES[position]));
                startActivity(intent);
            }
        });
        // Rows are built before the receiver is registered, and layerInfo is already set by then,
        // so a broadcast always finds data to update.
        refreshRows();

        IntentFilter filter = new IntentFilter();
        for (String title : TITLES) {
            filter.addAction(title);
        }
        // Registered on the activity's LocalBroadcastManager, the same instance onDestroyView
        // unregisters from.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingReceiver, filter);
        return view;
    }

    /**
     * Auto-fill fields are a list joined with commas, for example [A, B] gives "A,B". The other
     * two settings are stored as strings already.
     */
    private String valueOf(String title) {
        if (AUTO_FILL.equals(title)) {
            return TextUtils.join(",", layerInfo.getAutoFillFields());
        }
        return SEARCH_FIELDS.equals(title) ? layerInfo.getSearchFields() : layerInfo.getShowFields();
    }

    private void refreshRows() {
        rows.clear();
        for (String title : TITLES) {
            String value = valueOf(title);
            // A null or empty value shows as "未设置", for example "查询字段定义：未设置".
            rows.add(title + "：" + (TextUtils.isEmpty(value) ? "未设置" : value));
        }
        rowAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super, while getActivity is still attached.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingReceiver);
        super.onDestroyView();
    }
}
