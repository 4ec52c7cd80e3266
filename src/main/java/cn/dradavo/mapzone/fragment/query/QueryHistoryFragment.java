/*
 * Shows the stored query history in a list for one layer and lets the user clear it. createView
 * inflates the layout, then initHistoryList gives the list a QueryHistoryAdapter built with the
 * activity and a fragment transaction begun here but not committed. The clear button empties the
 * shared history and this layer's stored conditions and click-point record, then empties the
 * adapter.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.QueryHistoryAdapter;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;

@SuppressLint("ValidFragment")
public class QueryHistoryFragment extends BaseFragment {
	private Activity activity;
	private View rootView;
	private QueryHistoryAdapter historyAdapter;
	/**
	 * Names the layer whose stored conditions and click-point record the clear button wipes.
	 */
	private String tableName;// 当前图层

	public QueryHistoryFragment(Activity context, String tableName) {
		activity = context;
		this.tableName = tableName;
	}

	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.liebiao_query__history_fg, container, false);

		RunLogger.log("QueryHistoryFragment，执行历史查询功能");
		initHistoryList();

		return rootView;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initHistoryList() {
		// Begun here but not committed; it is handed to the adapter.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		ListView historyList = (ListView) rootView.findViewById(R.id.query_history_lv);
		historyAdapter = new QueryHistoryAdapter(activity, fragmentTransaction);
		historyList.setAdapter(historyAdapter);

		TextView clearTV = (TextView) rootView.findViewById(R.id.query_fragment_clear);
		clearTV.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View view) throws Exception {
				// Clears the history of all layers, but only the current layer's per-layer records
				// below.
				AppSettings.getInstance().setString(QueryFilterFragment.historyKey, "");// 清空所有历史记录
				AppSettings.getInstance().setString(tableName + QueryFilterFragment.dateKey, "");// 清空图层的查询条件
				AppSettings.getInstance().setString(tableName + QueryFilterFragment.clickPointKey,
						"");// 清空图层的点击查询记录
				// The list is emptied in memory as well, and notifyDataSetChanged redraws it
				// without rereading storage.
				historyAdapter.clearData();
				historyAdapter.notifyDataSetChanged();
			}
		});
	}
}
