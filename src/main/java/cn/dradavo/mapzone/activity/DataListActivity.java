/*
 * Abstract base screen that shows a table's query results in a QueryResultFragment and lets the
 * user change the displayed fields or open grouping statistics. onInitialize reads the extras,
 * which hands the table name and filter to the subclass's runQuery before the table's field
 * configuration is loaded. It then loads that configuration, shows the results and registers a
 * local receiver. The receiver saves newly chosen display fields to the config file and redraws
 * the results. Back and retry both go through navigateBack, which calls retry.
 */
package cn.dradavo.mapzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;
import cn.dradavo.mapzone.project.FileUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.mapzone.widget.query.QueryDefinition;
import com.draderio.mapzone.widget.query.QueryResultFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据列表
 *
 */

public abstract class DataListActivity extends MzTitleBarActivity {

	/**
	 * Read from the goBack extra, 0 when absent.
	 */
	public int goBack = 0;
	private String tableName;
	private String filter;
	private QueryDefinition.QueryBean queryBean;
	private LayerFieldInfo layerInfo;

	/**
	 * 获取传参数据 主要是 图层名和查询条件
	 */
	private void readExtras() {
		RunLogger.log("");
		Bundle extras = this.getIntent().getExtras();
		Serializable bean = extras.getSerializable("queryBean");
		// Any other object stored under queryBean is ignored. queryBean then stays null and the
		// table-and-filter display is used.
		if (bean != null && bean instanceof QueryDefinition.QueryBean) {
			this.queryBean = (QueryDefinition.QueryBean)bean;
		}
		this.tableName = extras.getString("tableName");
		this.filter = extras.getString("filter");

		goBack = extras.getInt("goBack", 0);

		// Called before onInitialize loads layerInfo, so a subclass's runQuery cannot use the
		// field configuration.
		runQuery(this.tableName, this.filter);
	}

	/**
	 * 显示查询结果
	 */
	private void showQueryResult() {
		RunLogger.log("");
		// Without a bean, the table and filter drive the display, and nothing is shown when the
		// table name is empty. With a bean, a new fragment is built from it on every call.
		if (this.queryBean == null) {
			if (TextUtils.isEmpty(tableName)) {
				return;
			}
			// The fragment is created once and reloaded on later calls with the current display
			// fields.
			if (queryResultFragment == null) {
				queryResultFragment = QueryResultFragment.create(tableName, filter);
			}
			queryResultFragment.load(tableName, layerInfo.getShowFields(), filter);
			replaceFragment(R.id.fragment_query_result_activity, queryResultFragment);
		} else {
			QueryResultFragment fragment = new QueryResultFragment();
			fragment.setQueryBean(queryBean);
			queryResultFragment = fragment;
			replaceFragment(R.id.fragment_query_result_activity, queryResultFragment);
		}
	}

	private BroadcastReceiver queryFieldReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			// Only this action is registered, yet showQueryResult runs after the switch for any
			// intent that reaches here.
			switch (action) {
			case "查询显示字段":
				RunLogger.log("");
				String advanceFilter = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
				ArrayList<CharSequence> fieldList = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT");

				// 设置查询字段
				layerInfo.setShowFieldList((List)fieldList);
				layerInfo.setShowFields(advanceFilter);
				// Saved before redrawing so the chosen fields persist in the config file for later
				// visits.
				layerInfo.save(FileUtils.getConfigPath());
				break;
			}

			showQueryResult();
		}
	};
	QueryResultFragment queryResultFragment = null;

	/**
	 * 查询 由具体的实现类去实现
	 */
	public abstract void runQuery(String tableName, String filter);

	/**
	 * 注册字段设置广播
	 */
	private void registerFieldReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("查询显示字段");
		// 注册广播
		LocalBroadcastManager.getInstance(this).registerReceiver(queryFieldReceiver, filter);

	}

	protected void navigateBack() {
		// retry comes from the base class. canRetry and isBackIntercepted both route here and
		// return false and true respectively.
		retry();
	}

	@Override
	public boolean canRetry() {
		navigateBack();
		return false;
	}

	@Override
	protected boolean isBackIntercepted() {

		navigateBack();

		// 返回值,告诉方法,是否要对返回事件进行拦截,例如...退出操作
		return true;
	}

	@Override
	protected void onSafeDestroy() throws Exception {
		super.onSafeDestroy();

		// 反注册广播
		LocalBroadcastManager.getInstance(this).unregisterReceiver(queryFieldReceiver);
	}

	@Override
	protected void onSafeResume() throws Exception {
		super.onSafeResume();

		// 刷新列表
		new Thread(new ContextTask(context) {

			@Override
			public void run_try(Context context) throws Exception {
				try {
					// 等待0.5秒
					Thread.sleep(500);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							queryResultFragment.refresh();
						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		setContentView(R.layout.activity_search_result1);

		setTitle("返回");

		readExtras();

		// Must follow readExtras, which sets the tableName used for this lookup.
		layerInfo = ConfigManager.getInstance().getTable(this.tableName).getLayerFieldInfo();

		showQueryResult();

		// 注册字段设置广播
		registerFieldReceiver();

		addTextMenuItem("设置显示字段", new SafeClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				// The title passed below is the same string as the action queryFieldReceiver
				// listens for, and the current display fields are passed as the default.
				Intent queryIntent = new Intent();
				queryIntent.setClass(DataListActivity.this, FeatureLayerAdvancedSettingItem.class);
				// 表名
				queryIntent.putExtra("TableName", tableName);
				// 标题
				queryIntent.putExtra("INTENTLAYERADVANCESETITLE", "查询显示字段");
				// 默认字段
				queryIntent.putExtra("INTENTLAYERADVANCESEVALUE", layerInfo.getShowFields());
				// 打开页面
				startActivity(queryIntent);
			}
		});

		addTextMenuItem("分组统计", new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {

				String filterStr = "";
				// Turns a filter such as A = 'x' and B = '1' into A:x;B:1. Only filters containing
				// and but not or are converted; parts without = are skipped and unquoted values are
				// taken as written.
				if (!TextUtils.isEmpty(filter) && filter.contains("and") && !filter.contains("or")) {
					String[] splitStr = filter.split("and");

					for (int i = 0; i < splitStr.length; i++) {
						String str = splitStr[i];
						String[] arr = str.split("=");
						if (arr.length < 2) {
							continue;
						}
						// For a part such as B = '1', arr[1] is " '1'" and splitting on the quote
						// gives " " and "1", so the value is 1. For B = 1 there is no quote, so "
						// 1" trimmed gives 1.
						String fieldName = arr[0].trim().toString();
						String[] valueParts = arr[1].split("\'");
						String fieldValue = (valueParts.length > 1 ? valueParts[1] : arr[1]).trim().toString();

						String temp = fieldName + ":" + fieldValue;
						if (TextUtils.isEmpty(filterStr)) {
							filterStr = temp;
						} else {
							filterStr = filterStr + ";" + temp;
						}
					}

				}

				Intent intent = new Intent(DataListActivity.this, GroupingStatisticsActivity.class);
				intent.putExtra("grouping_statistics_table_name", tableName);
				// The whole filter is passed in parentheses next to the converted string, which
				// stays empty when the filter was not converted.
				intent.putExtra("QUERYFILTERSQL", "(" + filter + ")");
				intent.putExtra("QUERYFILTERSTR", filterStr);
				startActivity(intent);
			}
		});
	}

}
