/*
 * Minimal title-bar screen that only sets its data-submission title and returns false from the
 * back-interception hook.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class DataPresentActivity extends MzTitleBarActivity {

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		setTitle("数据提交");
	}

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

}
