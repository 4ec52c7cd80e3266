/*
 * Shows the stored business content records for one business key as a date-grouped,
 * always-expanded timeline, ten rows at a time. onCreate reads the key from the intent, sets the
 * title, resets rows left mid-upload, and wires pull-from-end to LoadMoreTask. Every onResume
 * rebuilds the data set from the newest ten rows and attaches one of two adapters according to
 * ServerUrls.configVersion. It then expands all groups and scrolls to the group/child named by the
 * EVENT_SELECT_POS extra. LoadMoreTask appends the next page using the number of rows already
 * loaded as the offset.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.calvira.dradavo.common.NumberParser;

import com.draderio.library.PullToRefreshBase;
import com.draderio.library.PullToRefreshExpandableListView;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.TimelineAdapter;
import com.zallabex.zmnmodule.adapter.TimelineAdapter2;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServerUrls;

import java.util.ArrayList;
import java.util.List;

public class TimeLineActivity extends BaseExpandableListActivity {
	private Context context;
	private ExpandableListView expandableList;
	private TimelineAdapter adapter;
	private DataSet dataSet;
	private String businessKey;//当前执行的业务主键
	private PullToRefreshExpandableListView refreshList;
	private TimelineAdapter2 altAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requires an intent with extras carrying "key". It is the business key used by every
		// later query.
		businessKey = getIntent().getExtras().getString("key");

		BusinessStruct business = BusinessCheckManager.getInstance().getBusinessStructs().get(businessKey);
		String businessName = "";
		// An unknown key leaves the title empty.
		if (business == null)
			setTitleText(businessName);
		else
			setTitleText(business.getName());
		context = this;
		// 修正上次传到一半数据
		resetUploadStatus();
		expandableList = getExpandableListView();

		/* 列表数据(滚至底然加载) */
		refreshList = (PullToRefreshExpandableListView) findViewById(R.id.expandlist);
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Only a load-more gesture queries; any other refresh just stops the spinner.
				boolean loadMore = refreshView.isLoadingMore();
				if (loadMore) {
					new LoadMoreTask().execute();
				} else {
					refreshList.onRefreshComplete();
				}
			}
		});
		refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}

	/**
	 * 解决上次up到一半修正状态
	 */
	private void resetUploadStatus() {
		try {
			// Rewrites stuck statuses to '-1_-2_-2_1'. In LIKE, '_' matches any single character,
			// so '%_0_%' matches any value with a 0 that has at least one character on each side.
			String check = "UPDATE TABLE_BUSINESS_CONTENT SET uploadLoadStatus='-1_-2_-2_1' WHERE uploadLoadStatus like '0%' or uploadLoadStatus like '%_0_%' or uploadLoadStatus like '%c%'";
			DatabaseManager.getInstance().getBusinessContentDao().execSql(check);
		} catch (Exception e) {
			// Failure is only printed; the screen still opens.
			e.printStackTrace();
		}
	}

	private void bindData() {

		// Newest first, limited to "10" rows; the column name is spelled as the table defines it.
		ArrayList<BusinessContentBean> listData = (ArrayList<BusinessContentBean>) DatabaseManager.getInstance()
				.getBusinessContentDao().queryList("bnusinessKey=?", new String[] { businessKey }, "insertDate desc", "10");
		dataSet = new DataSet();
		dataSet.setRows(listData);
		if (ServerUrls.configVersion == 1) {
			adapter = new TimelineAdapter(context, dataSet);
			expandableList.setAdapter(adapter);
		} else if (ServerUrls.configVersion == 2) {
			// The view with id group_tiao is hidden only in the second layout.
			findViewById(R.id.group_tiao).setVisibility(View.GONE);
			altAdapter = new TimelineAdapter2(context, dataSet);
			expandableList.setAdapter(altAdapter);
		}
		expandableList.setGroupIndicator(null);

		int[] arr = getSelectedPositions();
		expandableList.setSelectedChild(arr[0], arr[1], true);

		int count = dataSet.getDateList().size();
		for (int i = 0; i < count; i++) {
			// Every date group is opened, and the click listener below keeps them open.
			expandableList.expandGroup(i);
		}

		scrollToGroupPosition(arr[0],arr[1]);
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming group clicks stops taps from collapsing groups.
				return true;
			}
		});
	}

	//滚动到选中的条目
	public void scrollToGroupPosition(int groupPosition,int childPosition){
		// Converts (group, child) into a flat row index. Each earlier group counts 1, plus its
		// children if expanded; then 1 is added for the target group header and childPosition for
		// the child. For example, with groups of 3 and 2 children and target (2,1): 1+3+1+2, then
		// +1+1, gives 9.
		int position = 0;
		for(int x = 0; x< groupPosition;x++){
			position++;
			if(expandableList.isGroupExpanded(x)) {
				if (ServerUrls.configVersion == 1) {
					int c = adapter.getChildrenCount(x);
					position += c;
				} else if (ServerUrls.configVersion == 2) {
					int c = altAdapter.getChildrenCount(x);
					position += c;
				}
			}
		}
		position += 1;
		position += childPosition;

		expandableList.smoothScrollToPosition(position);
	}

	/*
	 * 获取选中地址 [0]：一级目录位置 [1]：二级目录位置
	 */
	public int[] getSelectedPositions() {
		int[] pos = new int[2];
		Intent intent = getIntent();
		if (intent == null) {
			pos[0] = 0;
			pos[1] = 0;
			return (pos);
		}
		// Expected as "group_child". For example, "2_1" gives [2, 1]. A missing value or one
		// without '_' selects [0, 0]. Each part goes through NumberParser.parseIntOr with 0 as the
		// fallback.
		String posInfo = intent.getStringExtra("EVENT_SELECT_POS");
		if (TextUtils.isEmpty(posInfo) || !posInfo.contains("_")) {
			pos[0] = 0;
			pos[1] = 0;
		} else {
			// pos is [0, 0] when there is no intent.
			String[] posArr = posInfo.split("_");

			pos[0] = NumberParser.parseIntOr(posArr[0], 0);
			pos[1] = NumberParser.parseIntOr(posArr[1], 0);
		}

		return (pos);
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// The background step only waits 200ms and returns null. The actual query runs in
			// onPostExecute, on the UI thread.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (dataSet == null || dataSet.getRows().isEmpty()) {
				refreshList.onRefreshComplete();
				return;
			}
			// Offset equals the rows already shown. For example, with 10 loaded the limit is
			// "10,10", which fetches the 11th through 20th newest rows.
			int lastRow = dataSet.getRows().size();
			List<BusinessContentBean> addList = DatabaseManager.getInstance()
					.getBusinessContentDao().queryList("bnusinessKey=?", new String[] { businessKey }, "insertDate desc",
							lastRow + "," + 10);
			for (int i = 0; i < addList.size(); i++) {
				dataSet.addRow(addList.get(i));
			}
			// No new rows shows a toast and stops without refreshing the adapter.
			if (lastRow == dataSet.getRows().size()) {
				Toast.makeText(context, "已经为最新数据！", Toast.LENGTH_LONG).show();
				refreshList.onRefreshComplete();
				return;
			}
			if (ServerUrls.configVersion == 1) {
				adapter.notifyDataSetChanged();
			} else if (ServerUrls.configVersion == 2) {
				altAdapter.notifyDataSetChanged();
			}
			refreshList.onRefreshComplete();
			// After appending, the list jumps to the top and every group is expanded again, since
			// new rows can add new date groups.
			expandableList.setSelection(0);
			int groupCount = dataSet.getDateList().size();
			for (int i = 0; i < groupCount; i++) {
				expandableList.expandGroup(i);
			}
			super.onPostExecute(result);
		}
	}

}
