package com.lorvetec.common.form.setup;

import android.content.Context;

import com.calvira.dradavo.common.AppSettings;
import com.lorvetec.common.dialog.HistoryStore;
import com.lorvetec.common.table.config.ExcelConfigRegistry;

/**
 * Sets up the form library inside the app, after AppSettings: the input history under the app's
 * history folder, and the bundled table settings.
 */
public class FormSetup {

    public static void init(Context context) {
        HistoryStore.getInstance().setHistoryDir(AppSettings.getInstance().getHistoryDir());
        ExcelConfigRegistry.getInstance().init(context, null);
    }
}
