/*
 * Customizes the inherited five-tab main screen. Fragment classes, icons and titles are written
 * into the base arrays before base initialization, and initTabs then builds the tabs from them.
 * The middle slot gets its own indicator that opens an add popup. Every other tab uses its title
 * as the tab id. The tab-change listener compares tab ids against those same title strings to
 * decide whether to show the map controls (address icon, center content, SOS button) or the
 * fragment area.
 */
package cn.dradavo.mapzone;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import cn.dradavo.mapzone.view.ProjectFileUtils;
import cn.dradavo.mapzone.view.TrackInfoWindow;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.fragment.EmptyFragment;
import com.zallabex.zmnmodule.activity.fragment.HomeFragment;
import com.zallabex.zmnmodule.activity.fragment.MySettingFragment;
import com.zallabex.zmnmodule.activity.fragment.TaskListFragment;
import com.zallabex.zmnmodule.activity.k2.AddPopupWindow;

public class MZMainActivity extends XHMainActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Fills the tab arrays first, so tabClasses, tabIcons and tabTitles already hold these
        // values when the base initialization runs.
        this.connectPatrolCard();
        super.onInitialize(savedInstanceState);

        // The tab-change listener only reacts to later changes, so the map tab's initial icon
        // state is set here by hand.
        this.addressIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void initTabs() {
        // The loop runs over tabClasses.length, so tabIcons and tabTitles must be at least as
        // long; connectPatrolCard fills indices 0 to 4.
        for (int i = 0; i < tabClasses.length; i++) {
            View indicator;
            if (i == 2) {
                indicator = inflater.inflate(com.lorvetec.zmn.R.layout.xh_activit_main_tab_item_view_add, null);
                // The middle tab is tagged with a fixed id rather than tabTitles[2], which is
                // empty.
                TabHost.TabSpec tabSpec = tabHost.newTabSpec("添加").setIndicator(indicator);
                tabHost.addTab(tabSpec, tabClasses[i], null);
                // This is set after addTab, so it replaces the click handler that TabWidget puts
                // on each indicator, and tapping this tab shows the add popup instead of selecting
                // it.
                indicator.setOnClickListener(v -> {
                    new AddPopupWindow(this, tabHost.getCurrentTabView().getRootView()).show();

                });
            } else {
                indicator = createTabView(i);
                // The index is copied into an effectively final local so the anonymous listener
                // captures this tab's index, not the changing loop variable.
                int index = i;
                indicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 地图
                        if (index == 0) {
                            // Tab 0 holds an EmptyFragment, so its fragment area is hidden; every
                            // other tab shows it.
                            tabContent.setVisibility(View.GONE);
                        } else {
                            tabContent.setVisibility(View.VISIBLE);
                        }
                    }
                });
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(indicator);
                tabHost.addTab(tabSpec, tabClasses[i], null);
            }
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The hint is reset on every change; only the 通信录 branch below can show it again.
                addressHint.setVisibility(View.GONE);
                // 1.判断地图按钮
                if (tabId.equals("地图")) {
                    // Tab ids are the titles from tabTitles, so this branch matches tab 0.
                    addressIcon.setVisibility(View.VISIBLE);
                    centerContent.setVisibility(View.VISIBLE);
                    sosButton.setVisibility(View.VISIBLE);
                    tabContent.setVisibility(View.GONE);

                    // Project files are refreshed only when the ISOPENNAVIGATION setting is true
                    // and a ProjectFileUtils instance exists.
                    if (AppSettings.getInstance().getBoolean("ISOPENNAVIGATION", false)) {
                        if (ProjectFileUtils.getInstance() != null) {
                            ProjectFileUtils.getInstance().refresh();
                        }
                    }

                    refreshTrackButtons();

                } else {
                    // 非地图
                    centerContent.setVisibility(View.GONE);
                    sosButton.setVisibility(View.GONE);
                    tabContent.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the icon's layout space, so neighbouring
                    // views keep their positions.
                    addressIcon.setVisibility(View.INVISIBLE);
                    // 轨迹信息窗口隐藏
                    TrackInfoWindow.getInstance().dismiss();

                    if (tabId.equals("通信录")) {
                        addressHint.setVisibility(View.VISIBLE);
                    }
                }

                // The title text follows the tab id, which for the normal tabs is the tab title.
                titleText.setText(tabId);
            }
        });
    }

    /**
     * Writes five entries into each base array, so each array must have at least five slots. Index
     * 2 gets an EmptyFragment and an empty title because that slot becomes the add button in
     * initTabs.
     */
    private void connectPatrolCard() {
        tabClasses[0] = EmptyFragment.class;
        tabClasses[1] = HomeFragment.class;
        tabClasses[2] = EmptyFragment.class;
        tabClasses[3] = TaskListFragment.class;
        tabClasses[4] = MySettingFragment.class;

        tabIcons[0] = com.lorvetec.zmn.R.drawable.xh_main_tab_map_btn;
        tabIcons[1] = com.lorvetec.zmn.R.drawable.xh_main_tab_record_btn;
        tabIcons[2] = com.lorvetec.zmn.R.drawable.xh_main_tab_collect_btn;
        tabIcons[3] = com.lorvetec.zmn.R.drawable.xh_main_tab_address_btn;
        tabIcons[4] = com.lorvetec.zmn.R.drawable.xh_main_tab_me_btn;

        tabTitles[0] = "地图";
        tabTitles[1] = "信息";
        tabTitles[2] = "";
        tabTitles[3] = "任务";
        tabTitles[4] = "我的";

    }
}
