/*
 * Shows the inversion settings screen: it sets the layout and title and places an InvertFragment
 * in the container view.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.InvertFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 反显设置
 */
public class InvertSettingActivity extends MzTitleBarActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_invert_setting);
        setTitle("反显设置");
        setTitle("反显设置");
        getFragmentManager().beginTransaction().replace(R.id.fragment_view_invert_setting, new InvertFragment()).commit();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
    }

    @Override
    protected boolean isBackIntercepted() {
        // Always returns false, whatever the screen's state.
        return false;
    }
}
