/*
 * Sample screen on the title-bar base: it sets the bar title, puts its layout in the base content
 * area and keeps the default back handling.
 */
package com.calvira.dradavo.activity;

import android.os.Bundle;

import com.calvira.R;
import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 *示例
 */
public class UtilMainActivity extends MzTitleBarActivity {
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
//        设置标头
        setTitle("示例");
        // This has to come after super.onInitialize, which builds the content area that the layout
        // is added to.
        setContentView(R.layout.activity_util_main);
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
