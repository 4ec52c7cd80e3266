package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.EditLayerSelector;

/**
 * State 8, the bottom coordinate input of the collect tool: the same typed-XY page as
 * NavigationInputFragment, shown by the page state instead of the create tool bar. Its point goes
 * into the home's edit layer, which the home chooses as for collecting (the last edited layer, else
 * the first editable one in view).
 */
public class InputFragment extends NavigationInputFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        new EditLayerSelector(getActivity(), MainPageStateBiz.getInstance()).selectDefaultLayer();
        return super.createView(inflater, container, savedInstanceState);
    }
}
