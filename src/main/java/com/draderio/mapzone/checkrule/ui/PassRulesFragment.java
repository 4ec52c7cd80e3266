/*
 * Lists the check rules that passed for the record held by the hosting CheckDataResultActivity,
 * reading them from getPassedResults. Tapping a row opens the rule details. The row's menu button
 * records the row in selectedPosition and shows a popup whose entries either open the details or
 * ask the activity to move the result for the current record or for all records.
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
import com.draderio.core.check.CheckRule;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

/**
 * 合格的检查规则列表
 * 
 * 
 */
public class PassRulesFragment extends BaseFragment {

	private CheckDataResultActivity activity;
	private CheckRuleListAdapter adapter;
	private int selectedPosition;
	/**
	 * Read once from the activity in createView; when it is empty, the current-record entry only
	 * shows a toast.
	 */
	private String mzGuid;
	private SafeClickListener menuClick = new SafeClickListener() {

		@Override
		public void onClick_try(View view) {
		    // The button's plain tag holds the row index set by CheckRuleListAdapter.getView.
		    int position = (int) view.getTag();
            showRuleMenu(view, position);
		}
	};
    private ItemClickListener menuItemClick = new ItemClickListener() {

		@Override
         public void onItemClick_try(AdapterView<?> parent, View v, int position, long id) {
			// Uses the index saved by showRuleMenu, because the popup's own position argument is
			// the chosen entry, not the row.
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
					// Passes 0 as the first argument, where CheckResultRulesFragment passes 1 for
					// the same entries.
					activity.moveResult(0, selectedPosition, mzGuid);
				} else {
					Toast.makeText(getContext(), "没有获取到当期记录的MZGUID，此功能无法使用。",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 2:// 在所有记录中忽略此规则
				activity.moveResult(0, selectedPosition, "");
				break;
			}
		}
	};
	/**
	 * 列表点击事件
	 */
	private SafeClickListener itemClick = new SafeClickListener() {

		@Override
		public void onClick_try(View view) {
			int position = (int) view.getTag(CheckRuleListAdapter.TAG_POSITION);
			CheckRule item = adapter.getItem(position);
			openRuleInfo(view, item);
		}
	};

	@Override
	public void onDestroyViewBody() {
		// Re-reads the activity's passed results into the adapter.
		refreshList();
	}

	public void refreshList() {
		ArrayList<CheckRule> results = activity.getPassedResults();
		adapter.setItems(results);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pass_rules, null);

		ListView listView = (ListView) view
				.findViewById(R.id.elv_check_data_resut_activity);

		activity = (CheckDataResultActivity) getActivity();

		mzGuid = activity.getPkUid();

		// No menu visibility is set, so the adapter keeps its default of 0 and every row shows its
		// menu button.
		adapter = new CheckRuleListAdapter(activity, itemClick, menuClick);
		ArrayList<CheckRule> results = activity.getPassedResults();
		adapter.setItems(results);
		listView.setAdapter(adapter);
		return view;
	}

	/**
	 * 弹出检查规则的右键菜单
	 */
	private void showRuleMenu(View anchor, final int elementIndex) {
		selectedPosition = elementIndex;
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add("数据检查规则");
		menuItems.add("在当前记录中忽略此规则");
		menuItems.add("在所有记录中忽略此规则");
        new ActionPopupMenu(getActivity(), anchor, null,
				menuItems, true, menuItemClick);
	}

	/**
	 * 打开检查规则详情
	 */
	private void openRuleInfo(View v, CheckRule checkRule) {
		Intent intent_rule = new Intent(getActivity(), CheckRuleInfoActivity.class);
		intent_rule.putExtra("checkRule_info", checkRule);
		startActivity(intent_rule);
	}
}
