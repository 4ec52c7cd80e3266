/*
 * Hosts a QueryFragment on a title-bar screen for condition queries, and adds a more-menu that
 * either clears the fragment's history or opens a dialog for choosing which layers can be queried.
 * On initialize, the query history for the current data source name is loaded through QueryHelper,
 * then the view is built: the fragment is added and the advanced-query tab is clicked. The layer
 * dialog reads the selector and the table list from ConfigManager and toggles a table on each tap.
 * Each toggle asks the fragment to refresh its query layers, and the selector is saved under the
 * project name when the dialog closes. Back always returns to the home page.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.query.QueryFragment;
import cn.dradavo.mapzone.query.QueryHelper;
import cn.dradavo.mapzone.query.QueryLayerCallback;
import cn.dradavo.mapzone.view.ActionPopupMenu;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryLayerSelector;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;

public class QueryActivity extends MzTitleBarActivity {

    private FrameLayout fuzzyQueryContent;
    private View advancedQueryTab;
    private FrameLayout advancedQueryContent;
    private QueryFragment queryFragment;
    private ArrayList<TableInfo> layers;
    private QueryLayerSelector layerSelector;
    private LayerAdapter layerAdapter;

    /**
     * Back is always consumed, because backToHome always returns true, so the default back
     * handling never runs and the home page is shown instead.
     */
    @Override
    protected boolean isBackIntercepted() {
        if (backToHome()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Resets the shared "query status" setting to 0 on every resume; QueryResultActivity sets
        // it to 1 on its own resume when goBack is 0.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setInt("query status", 0);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setTitle("\u6761\u4ef6\u67e5\u8be2");
        reportMessage("\u6267\u884c\u6761\u4ef6\u67e5\u8be2");
        setContentView(R.layout.activity_select);

        // Runs before initView, so the history load for this data source starts before the query
        // fragment is created.
        restoreQueryLayers();

        initView();

        addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMoreMenu(v);
            }
        });

        RunLogger.log("QueryActivity\uff0c\u6267\u884c\u6761\u4ef6\u67e5\u8be2");
    }

    /**
     * The icon list and the label list are parallel, and their positions 0 and 1 match the cases
     * in popupItemListener, so a new entry needs an icon, a label and a switch case.
     */
    private void showMoreMenu(View v) {
        ArrayList<Integer> iconRes = new ArrayList<>();
        iconRes.add(R.drawable.ic_mlist_popup_delete);
        iconRes.add(R.drawable.ic_layer_property_pressed);

        ArrayList<String> labelText = new ArrayList<>();
        labelText.add("\u6e05\u9664\u5386\u53f2");
        labelText.add("\u53ef\u67e5\u8be2\u56fe\u5c42");

        ActionPopupMenu popupMenu = new ActionPopupMenu(this, v, iconRes, labelText, popupItemListener);
        popupMenu.show();
    }

    /**
     * Handles popup selections by position: 0 clears the fragment's history and 1 opens the layer
     * dialog, while any other position does nothing. queryFragment is set by initView during
     * onInitialize.
     */
    private ItemClickListener popupItemListener = new ItemClickListener() {

        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    setActionInfo("\u6e05\u9664\u5386\u53f2");
                    queryFragment.clearHistory();
                    break;
                case 1:
                    setActionInfo("\u53ef\u67e5\u8be2\u56fe\u5c42");
                    showLayerSelectDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adapter for the layer dialog: one row per TableInfo shows its alias name and a check box
     * that mirrors the outer layerSelector rather than any per-row state.
     */
    private class LayerAdapter extends BaseAdapter {
        private ArrayList<TableInfo> layers;

        public LayerAdapter(ArrayList<TableInfo> layers) {
            this.layers = layers;
        }

        @Override
        public int getCount() {
            return layers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, so each redraw reads
            // the check state from layerSelector again.
            View view = View.inflate(context, R.layout.feature_select_item, null);

            TextView tvName = (TextView) view.findViewById(R.id.name);
            CheckBox isQuery = (CheckBox) view.findViewById(R.id.isquery);

            TableInfo layerItem = layers.get(position);
            tvName.setText(layerItem.getTableAliasName());

            // Reads the outer layerSelector field, which showLayerSelectDialog assigns before it
            // creates this adapter.
            if (layerSelector.isSelected(layerItem)) {
                isQuery.setChecked(true);
            } else {

                isQuery.setChecked(false);
            }
            return view;
        }
    }

    /**
     * History is keyed by the data source name, whereas layer selections are saved under the
     * project name.
     */
    private void restoreQueryLayers() {
        String name = ConfigManager.getInstance().getDataSourceName();
        QueryHelper.getInstance(getBaseContext()).loadHistory(name);
    }

    /**
     * Re-reads the selector and the table list from ConfigManager each time the dialog opens, so
     * the rows reflect the current configuration.
     */
    private void showLayerSelectDialog() {
        layerSelector = ConfigManager.getInstance().getQueryLayerSelector();
        layers = ConfigManager.getInstance().getTables(false);

        LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.feature_select, null);
        ListView lv = (ListView) linearLayout.findViewById(R.id.feature_select_lv);
        layerAdapter = new LayerAdapter(layers);
        lv.setAdapter(layerAdapter);
        lv.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // Toggles by table name: a selected layer is removed and an unselected one is
                // added. The list then redraws so the check box flips, and the fragment refreshes
                // its query layers at once rather than waiting for the dialog to close.
                TableInfo layerItem = layers.get(position);
                if (layerSelector.isSelected(layerItem)) {
                    layerSelector.removeTable(layerItem.getTableName());
                } else {
                    layerSelector.addTable(layerItem.getTableName());
                }
                layerAdapter.notifyDataSetChanged();

                queryFragment.refreshQueryLayers();
            }
        });

        DialogHelper.getInstance();
        Dialog showViewMessage = DialogHelper.showViewMessage(context, AppConfig.appName, linearLayout);
        // Selections are saved only when the dialog is dismissed, under the project name.
        showViewMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                String layersName = ConfigManager.getInstance().getProjectName();
                layerSelector.save(layersName);

            }
        });

    }

    private QueryLayerCallback queryLayerCallback = new QueryLayerCallback() {
    };

    /**
     * The fragment is added and committed first. performClick on the advanced tab then runs
     * whatever click handler findClickableView attached to it, so the startup view matches a user
     * tapping that tab.
     */
    private void initView() {

        FragmentManager fm = getSupportFragmentManager();

        queryFragment = new QueryFragment(this);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_content_advanced_query_selectactivity, queryFragment);
        ft.commit();

        advancedQueryContent = (FrameLayout) findViewById(R.id.fragment_content_advanced_query_selectactivity);
        advancedQueryTab = findClickableView(R.id.tv_advanced_query_act_select);
        findClickableView(R.id.ll_back_act_select);

        advancedQueryTab.performClick();

    }

    /**
     * Asks the application to return to the home page and reports true, which isBackIntercepted
     * passes on to consume the back event.
     */
    private boolean backToHome() {

        MapzoneApplication.getInstance().returnHomePage();

        return true;
    }

    /**
     * Click handler for the back view and the two tab views: the back view goes home, and each tab
     * shows its own content frame and hides the other.
     */
    private SafeClickListener listener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            switch (v.getId()) {
                case R.id.ll_back_act_select:
                    backToHome();
                    break;
                case R.id.tv_fuzzy_query_act_select:
                    fuzzyQueryContent.setVisibility(View.VISIBLE);
                    advancedQueryContent.setVisibility(View.GONE);
                    break;
                case R.id.tv_advanced_query_act_select:
                    fuzzyQueryContent.setVisibility(View.GONE);
                    advancedQueryContent.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    };

}
