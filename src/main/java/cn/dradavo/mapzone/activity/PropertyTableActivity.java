/*
 * A property table screen on DataListActivity that remembers where back should lead and saves each
 * queried table name and filter to AppSettings.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

public class PropertyTableActivity extends DataListActivity {
	/**
	 * 1 leads back to the layer manager and any other value to the home page; onInitialize
	 * overwrites this initial value.
	 */
	private int backActivity = 1;

	@Override
	protected void navigateBack() {
		if (backActivity == 1) {
			// 返回图层管理
			openActivity(LayerManagerActivity.class);
		} else {
			// 返回主页
			MapzoneApplication.getInstance().returnHomePage();
		}
		// The base handling runs after the target page has been opened.
		super.navigateBack();
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setTitle("属性表");
		reportMessage("属性表");
		RunLogger.log("PropertyTableActivity，执行属性表");
		// 获取返回页标识
		backActivity = getIntent().getIntExtra("back_activity", 0);
		// Zero means the extra was absent, so the last saved value is used; e.g. a launch with 1
		// makes a later launch without the extra return to the layer manager again.
		if (backActivity == 0) {
			// 未传入时从保存的设置中恢复
			backActivity = AppSettings.getInstance().getInt("back_activity", backActivity);
		} else {
			// 保存返回页标识
			AppSettings.getInstance().setInt("back_activity", backActivity);
		}
	}

	@Override
	public void runQuery(String tablename, String sqlWhere) {
		// 保存当前表名和过滤条件
		AppSettings settings = AppSettings.getInstance();
		// This override only stores the table name and filter under these keys.
		settings.setString("property_tableName", tablename);
		settings.setString("property_filter", sqlWhere);
	}
}
