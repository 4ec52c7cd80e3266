/*
 * Sets up the AppSettings singleton at process start, before activities call
 * AppSettings.getInstance.
 */
package com.calvira.dradavo.activity;

import android.app.Application;

import com.calvira.dradavo.common.AppSettings;

public class UtilApplcation extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.initInstance(this);
    }
}
