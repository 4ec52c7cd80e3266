/*
 * Sets up process-wide state when the app starts: form bootstrap, global settings, excel config
 * registry, screen adaptation sizes, an in-memory default form provider, and a history directory
 * at the external storage root. These calls run once per process, before any activity.
 */
package com.lorvetec.common.activity;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.lorvetec.common.dialog.HistoryStore;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.provider.MemoryFormProvider;
import com.lorvetec.common.table.config.ExcelConfigRegistry;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ScreenAdapter;

public class CommonApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bootstrap runs first, and AppSettings is initialized before the later calls that can
        // rely on it.
        AppBootstrap.getInstance().init(this.getBaseContext());
        // 初始化全局设置
        AppSettings.initInstance(this);

        ExcelConfigRegistry.getInstance().init(getBaseContext(), null);

        // 屏幕适配参数
        ScreenAdapter.enabled = true;
        ScreenAdapter.phoneScreenInches = 4.5f;
        ScreenAdapter.padScreenInches = 8.5f;

        FormProviderRegistry.getInstance().setDefaultFormProvider(
            new MemoryFormProvider());

        HistoryStore.getInstance().setHistoryDir(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
