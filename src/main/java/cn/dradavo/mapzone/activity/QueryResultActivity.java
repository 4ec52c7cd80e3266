/*
 * Specializes DataListActivity for query results, with its extra steps gated on the inherited
 * goBack value. When goBack is 0, back reopens QueryActivity, each query's table name and filter
 * are stored in AppSettings, and "query status" is set to 1 on resume. Any other goBack value
 * skips these steps.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

public class QueryResultActivity extends DataListActivity {

	@Override
	protected void navigateBack() {
		// With goBack at 0, the query screen is opened first and the parent's back handling runs
		// after it.
		if (goBack == 0) {
			openActivity(QueryActivity.class);
		}
		super.navigateBack();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setTitle("\u67e5\u8be2\u7ed3\u679c");
		reportMessage("\u6267\u884c\u67e5\u8be2\u7ed3\u679c");

		RunLogger.log("QueryResultActivity\uff0c\u6267\u884c\u67e5\u8be2\u7ed3\u679c");
	}

	@Override
	public void runQuery(String tableName, String filter) {
		// Overrides runQuery without calling super; it only saves tableName and filter under fixed
		// keys, and only when goBack is 0.
		if (goBack == 0) {
			AppSettings appSettings = AppSettings.getInstance();
			appSettings.setString("query_result_tableName", tableName);
			appSettings.setString("query_result_filter", filter);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onSafeDestroy() throws Exception {
		super.onSafeDestroy();
	}

	@Override
	protected void onSafeResume() throws Exception {
		super.onSafeResume();
		if (goBack == 0) {
			AppSettings appSettings = AppSettings.getInstance();
			appSettings.setInt("query status", 1);
		}
	}
}
