/*
 * Runs the attribute query screen: a title bar (layer name, a setting button and a cancel button)
 * above the container query_fragment_content_fl, whose child fragment is swapped between the
 * condition page, settings, history and results. The static queryMode and the static stateListener
 * carry the screen state: onStatus(mode, text) changes the title bar and, for modes 2 to 8, sets
 * queryMode, and the cancel handler reads queryMode to decide where "back" leads. createView must
 * call initDefaultTable before initViews, since initViews shows tableAlias, creates stateListener
 * and builds the condition page for tableName. switchTable rereads the queryable layers, picks one
 * and returns to mode 1.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.StatusCallback;
import cn.dradavo.mapzone.view.CoordinateTopView;

import com.lorvetec.common.util.DensityUtils;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryLayerSelector;
import com.draderio.core.data.table.TableInfo;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.MenuItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 属性查询
 */
@SuppressLint("ValidFragment")
public class QueryFragment extends BaseFragment {
    private RelativeLayout allQueryLayout;
    private LinearLayout titleLayout;
    private LinearLayout titleBackLayout;
    private LinearLayout settingLayout;
    private LinearLayout cancelLayout;
    private TextView tableNameView, titleText;
    /**
     * Shared by showContentFragment, the mode 5 cancel branch and status 1 of stateListener; each
     * use begins and commits a fresh transaction before storing it here.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Static, so it outlives the fragment; clearHistory empties it, and so does onResumeBody
     * unless the screen is in results mode 4.
     */
    public static HashMap<String, ArrayList<String>> queryHistoryCache = new HashMap<>();
    /**
     * Cleared together with queryHistoryCache in onResumeBody, so resuming into results mode 4
     * keeps the cached adapters.
     */
    public static HashMap<String, BaseAdapter> adapterCache = new java.util.HashMap<>();
    protected View rootView;
    private String tableName;// 当前查询图层
    private String tableAlias;
    /**
     * Rebuilt by loadVisibleTables; when it is empty, the popup and its click handler fall back to
     * allTables.
     */
    private ArrayList<TableInfo> visibleTables;
    private ArrayList<TableInfo> allTables;

    // 1-属性查询；2-查询设置；3-历史记录；4-查询结果；5-条件选择；6-设置查询图层；7-设置查询源和字段；8-查询结果设置；
    public static int queryMode = 1;

    /**
     * Kept between switches so the mode 5 back path and switchTable reuse one instance;
     * showContentFragment is the only place that always replaces it.
     */
    protected QueryFilterFragment contentFragment;
    /**
     * 查询状态变化回调，切换标题栏的显示
     */
    public static StatusCallback stateListener;
    private Activity activity;
    /**
     * Read once in the constructor: in portrait the cancel button is hidden and a cancel in mode 1
     * finishes the activity; in landscape the fragment is put on the application stack.
     */
    private final int screenOrientation;
    /**
     * One listener serves the layer title, cancel, setting and tool_query_all_rl views; the last
     * falls through to the default case and does nothing.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            switch (view.getId()) {
                case R.id.query_fragment_querytitle_ll:// 左上角图层名称
                    // The layer popup is offered only on the condition page, the one mode whose
                    // title shows the layer name.
                    if (queryMode == 1) {
                        View mAnchor = rootView.findViewById(R.id.query_fragment_querytitle_tablename);
                        showTablePopup(mAnchor);
                    }
                    break;
                case R.id.query_fragment_cancel:
                    // In mode 1 cancel closes the whole query screen rather than stepping back.
                    if (queryMode == 1) {
                        // 竖屏
                        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Returns at once, so in portrait no fragment transaction is made.
                            activity.finish();
                            return;
                        }

                        // getFragmentManager() returns null when the fragment is not attached;
                        // then the cancel does nothing.
                        if (getFragmentManager() != null) {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.remove(QueryFragment.this);
                            fragmentTransaction.commitAllowingStateLoss();
                            // The landscape constructor registers this fragment with the
                            // application, so it is removed from the stack only in landscape.
                            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                MapzoneApplication.getInstance().removeStackAt(0);
                            }
                        }
                    } else if (queryMode == 8) {// 返回查询结果界面
                        // Mode 8 (result field settings) steps back to the results: a new
                        // QueryResultFieldFragment, then onStatus(4, tableName) sets the "查询结果"
                        // title.
                        QueryResultFieldFragment queryFragment = new QueryResultFieldFragment(activity, tableName);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.query_fragment_content_fl, queryFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        queryMode = 4;
                        stateListener.onStatus(4, tableName);
                    } else if (queryMode == 5) {// 返回条件查询界面
                        // The saved condition fragment is put back without being rebuilt; if there
                        // is none, only the title and mode change.
                        if (contentFragment != null) {
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.query_fragment_content_fl, contentFragment);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                        queryMode = 1;
                        stateListener.onStatus(1, tableName);
                    } else {// 其他状态返回条件查询界面
                        // Modes 2, 3, 4, 6 and 7 return through switchTable, so the layer list is
                        // reread and the layer is checked again.
                        switchTable(tableName);
                    }
                    break;
                case R.id.query_fragment_setting_ll:
                    // Opens the source and field settings for the current layer; onStatus(7, "")
                    // switches the title to "设置查询源和查询字段".
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    QuerySettingFragment settingFragment = new QuerySettingFragment(activity, tableName);
                    transaction.replace(R.id.query_fragment_content_fl, settingFragment);
                    transaction.commitAllowingStateLoss();
                    queryMode = 7;
                    stateListener.onStatus(7, "");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Read by the next onStatus(1, ...): pendingTableChange shows contentFragment again with the
     * new layer and wins over pendingQueryLoad, which is then left set for a later call.
     */
    public static boolean pendingTableChange = false;
    public static boolean pendingQueryLoad = false;


    /**
     * Clears the stored per-layer query state before anything else runs; the landscape addToStack
     * is paired with removeStackAt(0) in the mode 1 cancel.
     */
    public QueryFragment(Activity contex) {
        activity = contex;
        resetPreferences();
        screenOrientation = AppSettings.getInstance().getInt("AppScreenOrientation", Configuration.ORIENTATION_UNDEFINED);
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            MapzoneApplication.getInstance().addToStack(this);
        }
    }


    /** Clears the stored query history of every table, as the history screen's clear does. */
    public void clearHistory() {
        // An empty string is what deleteHistory later splits, giving one empty entry.
        AppSettings.getInstance().setString(QueryFilterFragment.historyKey, "");
        queryHistoryCache.clear();
    }

    /** Rereads the queryable layers after the selection changed; the current one stays if it still is. */
    public void refreshQueryLayers() {
        // switchTable keeps tableName if it is still queryable and otherwise takes the first
        // queryable layer; it needs an attached activity and a stateListener set by initViews.
        switchTable(tableName);
    }

    /**
     * 加载可查询图层
     */
    private void loadVisibleTables() {
        // A new list each call, so a list taken earlier keeps its old contents.
        visibleTables = new ArrayList<>();
        QueryLayerSelector filterTable = ConfigManager.getInstance().getQueryFilter();// 图层查询过滤器
        allTables = ConfigManager.getInstance().getTables(false);
        for (int i = 0; i < allTables.size(); i++) {
            TableInfo tableInfo = allTables.get(i);
            // Keeps the order of allTables, so the first queryable table is the default layer.
            if (filterTable.isQueryable(tableInfo)) {
                visibleTables.add(tableInfo);
            }
        }
    }

    /**
     * 重置各图层的查询记录
     */
    protected void resetPreferences() {
        // For each table, three keys are built as the table name plus a suffix, such as tableName
        // + dateKey, and set to "".
        ArrayList<TableInfo> tables = ConfigManager.getInstance().getTables(false);
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getName();
            AppSettings.getInstance().setString(tableName + QueryFilterFragment.clickPointKey, "");
            AppSettings.getInstance().setString(tableName + QueryFilterFragment.dateKey, "");
            AppSettings.getInstance().setString(tableName + QueryFilterFragment.filterStrKey, "");
            String importDir = AppSettings.getInstance().getImportDir();
            AppSettings.getInstance().setString(importDir, tableName);
        }
    }

    /**
     * 显示条件选择界面 showContentFragment
     */
    protected void showContentFragment() {
        // Always a new instance; initViews calls this once to fill the container for the default
        // layer.
        contentFragment = QueryFilterFragment.newInstance(tableName);// 创建一个Fragment
        contentFragment.setLayerName(tableName);
        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.query_fragment_content_fl, contentFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * oncreate
     */
    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
    }

    /**
     * onresume
     */
    @Override
    public void onResumeBody() throws Exception {
        // Any mode but results (4) drops both caches, so lists are rebuilt on return.
        if (queryMode != 4) {
            queryHistoryCache.clear();
            adapterCache.clear();
        }
        super.onResumeBody();
    }

    /**
     * onstart
     */
    @Override
    public void onStartBody() throws Exception {
        // Runs on each start as well as in the constructor, so stored per-layer conditions are
        // cleared whenever the fragment starts again.
        resetPreferences();
        super.onStartBody();
    }

    /**
     * onstop
     */
    @Override
    public void onStopBody() throws Exception {
        super.onStopBody();
    }

    /**
     * Takes the first queryable table; if none is queryable, the first table of all.
     */
    protected void initDefaultTable() {
        loadVisibleTables();// 获取可查询的图层

        if (visibleTables.size() > 0) {
            tableName = visibleTables.get(0).getName();
            tableAlias = visibleTables.get(0).getAlias();
        } else {
            tableName = allTables.get(0).getName();
            tableAlias = allTables.get(0).getAlias();
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initViews() {
        // Shows tableAlias, so initDefaultTable must already have run.
        tableNameView = (TextView) rootView.findViewById(R.id.query_tablename_tv);// 设置左上角图层名称
        tableNameView.setText(tableAlias);

        allQueryLayout = (RelativeLayout) rootView.findViewById(R.id.tool_query_all_rl);
        allQueryLayout.setOnClickListener(clickListener);

        titleLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_ll);// 图层名称布局
        titleBackLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_ll2);// 查询设置布局
        titleText = (TextView) rootView.findViewById(R.id.query_fragment_querytitle_tv);// 查询设置布局名称
        LinearLayout view = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_tablename);
        titleLayout.setOnClickListener(clickListener);

        cancelLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_cancel);// 取消
        cancelLayout.setOnClickListener(clickListener);
        // INVISIBLE keeps the button's space in the title bar, unlike GONE.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            cancelLayout.setVisibility(View.INVISIBLE);
        }
        settingLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_setting_ll);// 设置:条件设置、源字段设置等
        settingLayout.setOnClickListener(clickListener);

        // Static, so the newest instance's listener replaces any earlier one. Status 1 shows the
        // layer title and setting button but leaves queryMode to its callers; statuses 2 to 8 set
        // queryMode, hide both and show a back title with fixed text.
        stateListener = new StatusCallback() {

            @Override
            public void onStatus(int status, String str) {
                if (status == 1) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleBackLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.VISIBLE);
                    // The alias comes from ConfigManager by name, so str must be a table name, not
                    // an alias.
                    tableNameView.setText(ConfigManager.getInstance().getTable(str).getAlias());
                    if (pendingTableChange) {
                        if (contentFragment != null) {
                            contentFragment.setLayerName(str);// 传递图层给条件选择页面
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.query_fragment_content_fl, contentFragment);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                        pendingTableChange = false;
                    } else if (pendingQueryLoad) {
                        pendingQueryLoad = false;
                        // The flag is cleared first because switchTable calls onStatus(1, ...)
                        // again; with it still set, this branch would rerun.
                        switchTable(str);// 保证重新加载查询的条件
                    }
                    // Done again because statuses 2 to 8 make the cancel button visible.
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        cancelLayout.setVisibility(View.INVISIBLE);
                    }
                } else if (status == 2) {
                    queryMode = 2;
                    titleLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    settingLayout.setVisibility(View.GONE);
                    titleText.setText("查询设置");
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 3) {
                    queryMode = 3;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    titleText.setText("查询历史");
                    // Statuses 3 and 4 also adopt str as the current layer, so a later back
                    // returns to it.
                    tableName = str;
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 4) {
                    queryMode = 4;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    titleText.setText("查询结果");
                    tableName = str;
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 5) {
                    queryMode = 5;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    // Only status 5 puts str into the title, after "条件选择--".
                    titleText.setText("条件选择--" + str);
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 6) {// 设置可查询表
                    queryMode = 6;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    titleText.setText("设置可查询表");
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 7) {// 设置查询源和字段
                    queryMode = 7;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    titleText.setText("设置查询源和查询字段");
                    cancelLayout.setVisibility(View.VISIBLE);
                } else if (status == 8) {// 设置查询结果字段
                    queryMode = 8;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleBackLayout.setVisibility(View.VISIBLE);
                    titleText.setText("设置查询结果字段");
                    cancelLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        showContentFragment();

    }

    /**
     * Example: queryable layers [A, B] and layerName C gives A; layerName B stays B; with no
     * queryable layer, layerName is used as it is. The chosen layer is put on contentFragment,
     * shown, and passed to onStatus(1, ...) for the title.
     */
    private void switchTable(String layerName) {
        // Set first, since onStatus(1, ...) leaves queryMode unchanged.
        queryMode = 1;
        loadVisibleTables();// 获取可查询的图层
        if (visibleTables.size() > 0) {
            boolean tableVisible = false;
            for (int i = 0; i < visibleTables.size(); i++) {
                TableInfo table = visibleTables.get(i);
                if (table.getName().equals(layerName)) {
                    tableVisible = true;
                    break;
                }
            }

            if (tableVisible) {
                if (contentFragment == null) {
                    contentFragment = QueryFilterFragment.newInstance(layerName);
                }
                contentFragment.setLayerName(layerName);
            } else {
                layerName = visibleTables.get(0).getName();// 图层不可查询时改用第一个可查询图层
                if (contentFragment == null) {
                    contentFragment = QueryFilterFragment.newInstance(layerName);
                }
                contentFragment.setLayerName(layerName);
            }
        } else {
            if (contentFragment == null) {
                contentFragment = QueryFilterFragment.newInstance(layerName);
            }
            contentFragment.setLayerName(layerName);
        }

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.query_fragment_content_fl, contentFragment);
        fragmentTransaction.commitAllowingStateLoss();
        stateListener.onStatus(1, layerName);
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(R.layout.liebiao_query__fg, container, false);

        RunLogger.log("QueryFragment，执行查询");
        // This order is needed: initViews reads tableAlias and tableName, which initDefaultTable
        // sets.
        initDefaultTable();
        initViews();
        // On tablets the panel is 380 dp wide and fills the height left below the coordinate bar,
        // e.g. 1920 px screen, 120 px bar, 60 px status bar gives 1740 px, anchored at the bottom.
        if (AppFlags.isTabletLayout()) {
            CoordinateTopView view = (CoordinateTopView) ((BaseMainActivity) (activity)).getCoordinateView();
            final DisplayMetrics dm = new DisplayMetrics();
            activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtils.dpToPx(activity, 380),
                    dm.heightPixels - view.getHeight() - view.getStatusBarHeight());
            layoutParams.gravity = Gravity.BOTTOM;
            rootView.setLayoutParams(layoutParams);
        } else {
            // Phones get a panel filling the parent.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.TOP;
            rootView.setLayoutParams(layoutParams);
        }
        return rootView;
    }


    @SuppressLint("ResourceType")
    protected void showTablePopup(View mAnchor) {// 显示图层选择popup菜单
        // Item ids are index + 1 and order is index; the click handler subtracts 1, so the third
        // item (id 3) maps back to index 2.
        PopupMenu menu = new PopupMenu(activity, mAnchor);
        Menu subMenu = menu.getMenu();
        if (visibleTables.size() > 0) {
            for (int i = 0 ; i < visibleTables.size() ; i++) {
                subMenu.add(0,i+1,i,visibleTables.get(i).getAlias());
            }
        } else {
            for (int i = 0 ; i < allTables.size() ; i++) {
                subMenu.add(0,i+1,i,allTables.get(i).getAlias());
            }
        }
        menu.setOnMenuItemClickListener(new MenuItemClickListener(getActivity()) {

            @Override
            public void onMenuItemClick_try(MenuItem menuItem) throws Exception {
                int itemId = menuItem.getItemId()-1;
                // The same test as when the menu was built picks the list, so the index points
                // into the list the items came from.
                if (visibleTables.size() > 0) {
                    tableName = visibleTables.get(itemId).getName();
                    tableNameView.setText(visibleTables.get(itemId).getAlias());
                } else {
                    tableName = allTables.get(itemId).getName();
                    tableNameView.setText(allTables.get(itemId).getAlias());
                }

                // contentFragment already exists here, since initViews built it before the title
                // could be tapped.
                contentFragment.reloadLayerData(tableName);

            }
        });

        menu.show();
    }


    /** Shows a query of the history again: its layer's condition page with its conditions. */
    public void openHistory(cn.dradavo.mapzone.query.bean.QueryItem item) {
        // The item's conditions are stored under the layer's dateKey before switchTable shows that
        // layer's condition page.
        AppSettings.getInstance().setString(item.getLayerName() + QueryFilterFragment.dateKey, item.getConditions());
        switchTable(item.getLayerName());
    }

    /** Deletes the position-th query of the stored history ("#" between the queries). */
    public void deleteHistory(int position) {
        // Entries are joined by "#": "q1#q2#q3" with position 1 becomes "q1#q3". An out-of-range
        // position leaves the stored value as it is.
        String stored = AppSettings.getInstance().getPreference(QueryFilterFragment.historyKey, "");
        ArrayList<String> entries = new ArrayList<>(java.util.Arrays.asList(stored.split("#")));
        if (position >= 0 && position < entries.size()) {
            entries.remove(position);
            AppSettings.getInstance().setString(QueryFilterFragment.historyKey, android.text.TextUtils.join("#", entries));
        }
    }
}
