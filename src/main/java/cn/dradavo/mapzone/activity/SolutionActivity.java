/*
 * Shows a fixed solution layout with the title taken from the intent extra "PROBLEMNAME"; back is
 * not intercepted.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 解决方案
 */
public class SolutionActivity extends MzTitleBarActivity {

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_solution);

        // If the extra is missing, getStringExtra returns null and that null is passed to
        // setTitle.
        setTitle(getIntent().getStringExtra("PROBLEMNAME"));
    }

}
