/*
 * Extends the main activity so that, once the base initialization has finished, form settings are
 * loaded from a bundled JSON path. The other overrides only hand off to the base class.
 */
package cn.dradavo.mapzone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.dradavo.mapzone.activity.MainActivity;

import com.lorvetec.common.form.AppBootstrap;

public class MZAppMainActivity extends MainActivity {


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // This runs after super.onInitialize, so the settings are loaded into an activity that is
        // already set up.
        AppBootstrap.getInstance().loadSettings(this, "form/setting/browse_form_settings.json");

    }

    public void doClick(View view) {

    }

    @Override
    protected void checkAuthorization(Context context) {
        super.checkAuthorization(context);
    }

    @Override
    public void checkAutoBackup() {
        super.checkAutoBackup();
    }
}
