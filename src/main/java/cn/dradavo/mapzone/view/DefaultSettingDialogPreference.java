/*
 * A preference that asks for confirmation and, unless cancel is tapped, sets the DEFAULT flag in
 * AppSettings and returns the app to its home page.
 */
package cn.dradavo.mapzone.view;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;

/**
 * 恢复默认设置
 */
public class DefaultSettingDialogPreference extends Preference
		implements Preference.OnPreferenceClickListener {

	private Context context;

	protected DefaultSettingDialogPreference(Context context) {
		super(context);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The context comes from the clicked preference, since the constructor does not store one.
		this.context = preference.getContext();
		showResetDialog();
		// Returning false leaves the click unconsumed, so the preference's normal click handling
		// still runs.
		return false;
	}

	private void showResetDialog() {
		DialogHelper.getInstance()
				.showCancelableMessage(
						this.context,
						AppConfig.appName,
						"确定恢复默认设置？",
						false,
						new DialogHelper.SafeClickListener() {
							@Override
							public void onClickListener_try(View v, Dialog dialog) {
								// Any button closes the dialog; only a view other than
								// R.id.dialog_cancel goes on to the reset.
								dialog.dismiss();
								if (v.getId() == R.id.dialog_cancel) {
									return;
								}

								AppSettings.getInstance().setBoolean("DEFAULT", true);
								MapzoneApplication.getInstance().returnHomePage();
							}
						});
	}
}
