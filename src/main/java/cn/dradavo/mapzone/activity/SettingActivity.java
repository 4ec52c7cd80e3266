/*
 * Shows the settings screen by placing a SettingFragmentPortrait into its layout and setting the
 * title; back is not intercepted.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SettingFragmentPortrait;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class SettingActivity extends MzTitleBarActivity {

	@Override
	protected boolean isBackIntercepted() {
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.setting_activity_view);
		SettingFragmentPortrait settingFragmentPortrait = new SettingFragmentPortrait();
		// Uses getFragmentManager rather than the getSupportFragmentManager that the other screens
		// here use, so the fragment goes through the platform fragment manager.
		getFragmentManager().beginTransaction().replace(R.id.setting_fragment_portrait, settingFragmentPortrait)
				.commit();

		setTitle("\u8bbe\u7f6e");
		reportMessage("\u8bbe\u7f6e\u754c\u9762\u521d\u59cb\u5316");

	}

}
