/*
 * Hides MainActivity's static zoom buttons while the shutter page is shown. Its close button turns
 * the shutter off, redraws the map, returns the home to state 0, shows the zoom buttons again and
 * removes the fragment.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * State 18, the rolling shutter over the map: the zoom buttons hide while it is on, and closing it
 * turns it off and returns to the home's default state, as Back does.
 */
public class RollingShutterFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rolling_shutter_layout, container, false);
        // Hidden each time the view is created; only the close handler below shows them again.
        MainActivity.zoomInButton.setVisibility(View.GONE);
        MainActivity.zoomOutButton.setVisibility(View.GONE);
        view.findViewById(R.id.btn_close_rolling_shutter_fragment).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                // The shutter is switched off and the map redrawn before the page state changes.
                MapzoneApplication.getInstance().getMapControl().getGeoMap().setRollingShutterEnabled(false);
                MapzoneApplication.getInstance().getMapControl().getGeoMap().refreshMap();
                MainPageStateBiz.getInstance().setState(0);
                MainActivity.zoomInButton.setVisibility(View.VISIBLE);
                MainActivity.zoomOutButton.setVisibility(View.VISIBLE);
                // Removed through the activity's support fragment manager, with
                // commitAllowingStateLoss, so it also works after state is saved.
                getActivity().getSupportFragmentManager().beginTransaction().remove(RollingShutterFragment.this).commitAllowingStateLoss();
            }
        });
        return view;
    }
}
