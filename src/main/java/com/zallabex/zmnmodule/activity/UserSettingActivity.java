/*
 * Shows two login options, automatic login and remember password, as checkboxes that mirror
 * boolean keys in the private "user_info" preferences. Tapping either row flips its box and saves
 * the new value at once.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.R;

public class UserSettingActivity extends BaseZHActivity {
	// 存储登录信息
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	private void initView() {
		// Both boxes start from the stored values, which default to false when the keys are
		// missing.
		LinearLayout autoLoginLayout = (LinearLayout) findViewById(R.id.ll_zddl);
		CheckBox autoBox = (CheckBox) findViewById(R.id.cb_zddl);
		autoBox.setChecked(preferences.getBoolean("automatic_login", false));

		LinearLayout rememberLayout = (LinearLayout) findViewById(R.id.ll_jzmm);
		CheckBox rememberBox = (CheckBox) findViewById(R.id.cb_jzmm);
		rememberBox.setChecked(preferences.getBoolean("remember_password", false));

		autoLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (autoBox.isChecked()) {
					autoBox.setChecked(false);
				} else {
					autoBox.setChecked(true);
				}
				// The value written is the box state after the toggle, and commit saves it
				// synchronously before the handler returns.
				preferencesEditor.putBoolean("automatic_login", autoBox.isChecked());
				preferencesEditor.commit();
			}
		});

		rememberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (rememberBox.isChecked()) {
					rememberBox.setChecked(false);
				} else {
					rememberBox.setChecked(true);
				}
				preferencesEditor.putBoolean("remember_password", rememberBox.isChecked());
				preferencesEditor.commit();
			}
		});
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		setTitle("登录设置");
		setTitle("登录设置");
		RunLogger.log("TianDiTuTokenSettingActivity，登录设置");
		// preferences and the editor must exist before initView runs, because initView reads the
		// saved values and its handlers write through the shared editor.
		preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		initView();
	}
}
