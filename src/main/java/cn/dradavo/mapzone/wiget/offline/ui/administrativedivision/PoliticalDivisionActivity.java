package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * The division list on a screen of its own: it shows the tree where the last list left it; once a
 * division is located on the map the list closes this screen.
 */
public class PoliticalDivisionActivity extends MzTitleBarActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("选择行政区划");
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fl_show_popup_window_download_offline);
        contentView.addView(container);
        PoliticalDivisionFragment fragment = new PoliticalDivisionFragment();
        fragment.setMode(1);
        replaceFragment(R.id.fl_show_popup_window_download_offline, fragment);
    }
}
