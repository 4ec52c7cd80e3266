/*
 * Builds a multiple-choice list of the map's web layers, in the map's layer order, each row
 * checked by the layer's current visibility. tileLayers and the list of titles are filled
 * together, so a row's position indexes tileLayers. A tap sets that layer's visibility from the
 * row's new check and redraws the map. An empty-state text shows when the map has no web layer.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.map.layer.MapLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The layer manager's raster page: the map's image (tile) layers, each shown or hidden on the map
 * by its check.
 */
public class TileLayerFragment extends BaseFragment {
    /**
     * Row i of the list is tileLayers.get(i).
     */
    private final List<MapLayer> tileLayers = new ArrayList<>();

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tile_layer, container, false);
        final MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        List<String> names = new ArrayList<>();
        for (MapLayer layer : mapControl.getGeoMap().getLayers()) {
            if (layer.isWebLayer()) {
                tileLayers.add(layer);
                names.add(layer.getTitle());
            }
        }
        view.findViewById(R.id.tv_empty_tile_layer_fragment).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        ListView list = view.findViewById(R.id.lv_tile_layer_fragment);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        // Checks are set after the adapter is attached, so each row starts from the layer's real
        // visibility.
        for (int i = 0; i < tileLayers.size(); i++) {
            list.setItemChecked(i, tileLayers.get(i).isVisible());
        }
        list.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View v, int position, long id) {
                // In multiple-choice mode the ListView toggles the row's check before calling this
                // listener, so isItemChecked gives the new state.
                tileLayers.get(position).setVisible(list.isItemChecked(position));
                // Needed for the map to redraw with the layer shown or hidden.
                mapControl.refresh();
            }
        });
        return view;
    }
}
