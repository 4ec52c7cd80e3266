/*
 * Shows the check rules that still have unresolved results for the record held by the hosting
 * CheckDataResultActivity. In createView the fragment reads the record id, table name, filter and
 * unfixed results from that activity. Tapping a row goes through openRuleOrErrors, which lets a
 * registered CheckErrorHandler take over, or else opens one error table, a list of error tables,
 * or nothing. A row's menu button first stores its row index in selectedPosition, and the popup's
 * chosen entry later reads that index to show the rule or ask the activity to move its result.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.core.check.CheckErrorHandler;
import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckRule;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

/**
 * 错误与警告——检查规则
 * 
 * 
 */
public class CheckResultRulesFragment extends BaseFragment {
    private CheckDataResultActivity activity;
    private CheckRuleListAdapter adapter;
    private String tableName;
    private String filter;
    /**
     * 记录弹出菜单时列表项的位置
     */
    private int selectedPosition;
    /**
     * Only copied into the adapter inside createView, so setMenuVisibility must be called before
     * the view is created to affect the rows.
     */
    private int menuVisibility;
    private SafeClickListener menuClick = new SafeClickListener() {

        @Override
        public void onClick_try(View view) {
            // The menu button's plain tag holds the row index, which CheckRuleListAdapter.getView
            // writes on every bind.
            int position = (int) view.getTag();
            showRuleMenu(view, position);
        }
    };
    private ItemClickListener menuItemClick = new ItemClickListener() {

        @Override
        public void onItemClick_try(AdapterView<?> parent, View v, int position, long id) {
            // selectedPosition was stored by showRuleMenu when the popup opened, so this is the
            // rule whose menu was tapped, not the row last clicked.
            CheckRule checkRule = adapter.getItem(selectedPosition);
            switch (position) {
                case 0:// 查看规则
                    // 打开规则详情界面
                    Intent intent_rule = new Intent(getActivity(), CheckRuleInfoActivity.class);
                    intent_rule.putExtra("checkRule_info", checkRule);
                    startActivity(intent_rule);
                    break;
                case 1:// 在当前记录中忽略此规则
                    if (!TextUtils.isEmpty(mzGuid)) {
                        // The first argument is 1 here, where PassRulesFragment passes 0 for the
                        // same entries, and the current record id goes in as the third.
                        activity.moveResult(1, selectedPosition, mzGuid);
                    } else {
                        Toast.makeText(getContext(), "没有获取到当期记录的MZGUID，此功能无法使用。", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:// 在所有记录中忽略此规则
                    // Passing an empty string instead of mzGuid is what separates this all-records
                    // entry from entry 1.
                    activity.moveResult(1, selectedPosition, "");
                    break;
            }
        }
    };
    private String mzGuid;
    private int lastClickedPosition;
    /**
     * 列表点击事件
     */
    private SafeClickListener itemClick = new SafeClickListener() {

        @Override
        public void onClick_try(View view) {
            // Reads the keyed tag rather than the plain tag, because ViewHolder.findView keeps its
            // cached child views in the row's plain tag.
            int position = (int) view.getTag(CheckRuleListAdapter.TAG_POSITION);
            CheckRule item = adapter.getItem(position);
            // 记录最近的点击列表项的位置
            lastClickedPosition = position;
            // Stamps the rule with its row index before it is handed to openRuleOrErrors and,
            // through it, to CheckManager or the error list screen.
            item.setPosition(position);
            openRuleOrErrors(view, item);
        }
    };

    public void setMenuVisibility(int visibility) {
        menuVisibility = visibility;
    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        refreshList();
    }

    public void refreshList() {
        ArrayList<CheckRule> results = activity.getUnfixedResults();
        // setItems only swaps the list reference, so notifyDataSetChanged is needed for the
        // ListView to redraw.
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_rules, null);

        ListView listView = (ListView) view.findViewById(R.id.elv_check_data_resut_activity);

        // The fragment assumes its host is a CheckDataResultActivity, and any other host fails
        // this cast.
        activity = (CheckDataResultActivity) getActivity();
        mzGuid = activity.getPkUid();
        tableName = activity.getMainTableName();
        filter = activity.getFilter();

        adapter = new CheckRuleListAdapter(activity, itemClick, menuClick);
        // Must come before the first getView, because the adapter applies menu visibility only
        // when it inflates a new row.
        adapter.setMenuVisibility(menuVisibility);
        ArrayList<CheckRule> results = activity.getUnfixedResults();
        adapter.setItems(results);
        listView.setAdapter(adapter);
        refreshList();
        return view;
    }

    /**
     * 弹出检查规则的右键菜单
     */
    private void showRuleMenu(View anchor, final int elementIndex) {
        selectedPosition = elementIndex;
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add("数据检查规则");
        menuItems.add("在当前记录中忽略此规则");
        menuItems.add("在所有记录中忽略此规则");

        new ActionPopupMenu(getActivity(), anchor, null, menuItems, true, menuItemClick);
    }

    /**
     * 打开规则说明界面，或者错误列表界面
     */
    private void openRuleOrErrors(View v, CheckRule checkRule) {
        // If a handler is registered and its showErrorList returns true, the built-in navigation
        // below is skipped entirely.
        boolean shouldUserManageResolveRuleResult = false;//是否由用户处理完检查后的返回结果，默认为系统处理
        CheckErrorHandler checkErrorHandler = CheckManager.getInstance().getErrorHandler();//获取检查后的返回接口
        if (checkErrorHandler != null) {
            shouldUserManageResolveRuleResult = checkErrorHandler.showErrorList(getActivity(), checkRule, checkRule.getTableDesc(), checkRule.getErrorTableNames());
        }
        if (shouldUserManageResolveRuleResult) {
            return;
        }
        ArrayList<String> errTableNameList = checkRule.getErrorTableNames();
        int countOfTableList = errTableNameList.size();
        // For example, a rule with two error tables takes the default branch, while a rule with a
        // single table opens that table straight away.
        switch (countOfTableList) {
            case 0:// 无错误表
                break;
            case 1:// 只有一个错误表时直接打开
                String errTableName = errTableNameList.get(0);
                String tableDesc = checkRule.getTableDesc();
                CheckManager.getInstance().openErrorTable(getActivity(), activity.getUnfixedResults(), checkRule, tableDesc, errTableName, activity.getErrorType());
                break;
            default:// 打开错误列表界面
                // The fallback activity starts only when CheckManager reports that it did not open
                // its own error list, and it receives the rule, table name, error type and filter.
                if (!CheckManager.getInstance().openErrorList(getActivity(), checkRule)) {
                    Intent intent = new Intent(activity, CheckRuleErrorListActivity.class);
                    intent.putExtra("checkRule", checkRule);
                    intent.putExtra("tableName", tableName);
                    intent.putExtra("showErrorType", activity.getErrorType());
                    intent.putExtra("filter", filter);
                    activity.startActivity(intent);
                }
                break;
        }
    }
}
