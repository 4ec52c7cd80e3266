/*
 * Shows the check rules whose results were ignored, in two lists: rules ignored for the current
 * record and rules ignored for all records. refreshLists rebuilds both lists from the activity's
 * ignored results. Tapping a row opens the rule details. Each list's menu button sets listType
 * before opening a shared popup, and the popup handler uses listType together with
 * selectedPosition to take the rule from the right adapter. The same pair decides whether
 * markRuleResult gets the current record id or an empty string.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

/**
 * 忽略的检查规则列表
 *
 */
public class IgnoreRulesFragment extends BaseFragment {
    private CheckDataResultActivity activity;
    private View rootView;
    /**
     * Shared by both lists: it tells getRuleAt and the removal entry which adapter
     * selectedPosition indexes, so it must be set before the popup opens.
     */
    private int listType = 1;// 当前列表的数据类型：1为当前记录，2为所有记录
    private CheckRuleListAdapter currentAdapter;// 当前列表
    private CheckRuleListAdapter allAdapter;// 所有列表
    private SafeClickListener onCurrentMenuClick = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            int position = (int) v.getTag();
            listType = 1;
            showRuleMenu(v, position);
        }
    };
    private SafeClickListener onAllMenuClick = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            int position = (int) v.getTag();
            listType = 2;
            showRuleMenu(v, position);
        }
    };
    private int selectedPosition;// 记录弹出菜单时列表项的位置
    private ItemClickListener menuItemClick = new ItemClickListener() {

        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            // For example, tapping the menu on row 3 of the all-records list sets listType to 2
            // and selectedPosition to 3, so this reads allAdapter.getItem(3), and entry 1 then
            // passes an empty id.
            CheckRule checkRule = getRuleAt(selectedPosition);
            switch (position) {
                case 0:// 查看规则
                    // 打开规则详情界面
                    Intent intent_rule = new Intent(getActivity(),
                            CheckRuleInfoActivity.class);
                    intent_rule.putExtra("checkRule_info", checkRule);
                    startActivity(intent_rule);
                    break;
                case 1:// 从列表中移除此忽略规则
                    String guid = activity.getPkUid();
                    if (listType == 2) {// 当选中为全部时，guid为空字符串。
                        guid = "";
                    }
                    activity.markRuleResult(checkRule, guid);
                    break;
            }
        }
    };

    private CheckRule getRuleAt(int position) {
        // Any listType other than 1 reads the all-records adapter.
        return listType == 1 ? currentAdapter.getItem(position) : allAdapter.getItem(position);

    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        refreshLists();
    }

    /**
     * 刷新列表
     */
    public void refreshLists() {
        // 获取被忽略的实例
        ArrayList<CheckRule> ignoredResults = activity.getIgnoredResults();

        ArrayList<CheckRule> currentItems = new ArrayList<>();
        ArrayList<CheckRule> allItems = new ArrayList<>();
        for (CheckRule ignoredResult : ignoredResults) {
            // Each pass builds two new lists, so the adapters never hold the activity's own list,
            // and every ignored rule lands in exactly one of them.
            if (ignoredResult.isIgnoredForAll()) {
                allItems.add(ignoredResult);
            } else {
                currentItems.add(ignoredResult);
            }
        }
        currentAdapter.setItems(currentItems);
        currentAdapter.notifyDataSetChanged();

        allAdapter.setItems(allItems);
        allAdapter.notifyDataSetChanged();
    }

    /**
     * 设置列表属性
     */
    private void initListViews(View rootView) {
        ListView currentListView = (ListView) rootView
                .findViewById(R.id.elv_current_data_ignore_resut_activity);
        // Only the current-record list is made visible here; the all-records list keeps whatever
        // visibility the layout gives it.
        currentListView.setVisibility(View.VISIBLE);
        // currentItemClick and allItemClick are declared further down, but field initializers run
        // at construction, before createView calls this method, so they are not null here.
        currentAdapter = new CheckRuleListAdapter(activity, currentItemClick,
                onCurrentMenuClick);
        currentListView.setAdapter(currentAdapter);

        ListView allListView = (ListView) rootView
                .findViewById(R.id.elv_all_data_ignore_resut_activity);
        allAdapter = new CheckRuleListAdapter(activity, allItemClick,
                onAllMenuClick);
        allListView.setAdapter(allAdapter);

        // 填充列表数据
        refreshLists();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ignore_rules, null);
        // activity must be set before initListViews, because refreshLists reads the ignored
        // results from it.
        activity = (CheckDataResultActivity) getActivity();
        initListViews(rootView);
        return rootView;
    }

    /**
     * 弹出检查规则的右键菜单
     */
    private void showRuleMenu(View anchor, final int elementIndex) {
        selectedPosition = elementIndex;
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add("数据检查规则");
        menuItems.add("从列表中移除此忽略规则");

        new ActionPopupMenu(getActivity(), anchor, null, menuItems, true, menuItemClick);
    }

    private SafeClickListener currentItemClick = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            // Row taps in either list only open the rule details, whatever listType holds.
            int position = (int) v.getTag(CheckRuleListAdapter.TAG_POSITION);
            CheckRule checkRule = currentAdapter.getItem(position);
            openRuleInfo(v, checkRule);
        }
    };

    private SafeClickListener allItemClick = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            int position = (int) v.getTag(CheckRuleListAdapter.TAG_POSITION);
            CheckRule checkRule = allAdapter.getItem(position);
            openRuleInfo(v, checkRule);
        }
    };

    /**
     * 打开检查规则详情
     */
    private void openRuleInfo(View v, CheckRule checkRule) {
        Intent intent_rule = new Intent(getActivity(), CheckRuleInfoActivity.class);
        intent_rule.putExtra("checkRule_info", checkRule);
        startActivity(intent_rule);
    }
}
