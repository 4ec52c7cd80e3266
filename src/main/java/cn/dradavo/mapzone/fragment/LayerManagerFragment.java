/*
 * Builds LayerSnapshot items from the application's GeoMap layers and shows them in a
 * drag-and-drop list under a header row. buildLayerItems returns null when there is no map and an
 * empty list when it has no layers, and loadLayerList sets up no adapter in either case. A
 * StatusLayerSetting ties the header view, the items and the adapter together.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.LayerManagerActivity;
import cn.dradavo.mapzone.adapter.ShortcutLayerSettingsAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.StatusLayerSetting;
import cn.dradavo.mapzone.wiget.DragDropListView;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import app.map.layer.MapLayer;
import app.map.layer.FeatureLayer;
import app.core.GeoMap;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;

import java.util.ArrayList;
import java.util.List;

public class LayerManagerFragment extends BaseFragment {




	private View headView;
	private DragDropListView dragDropListView;
	private ShortcutLayerSettingsAdapter adapter;


	/**
	 * One item per feature layer in map order; null means no map, while an empty list means no
	 * layers or no feature layers.
	 */
	public static ArrayList<LayerSnapshot> buildLayerItems() {
		GeoMap geoMap = MapzoneApplication.getInstance().getGeoMap();
		if(geoMap==null){
			return null;
		}
		ArrayList<LayerSnapshot> listItems = new ArrayList<LayerSnapshot>();
		List<MapLayer> listLayer = geoMap.getLayers();
		if (listLayer == null || listLayer.size() == 0) {
			return listItems;
		}

		int count = listLayer.size();
		for (int i = 0; i < count; i++) {
			LayerSnapshot summary = new LayerSnapshot();

			MapLayer layer = listLayer.get(i);
			// Only feature layers are listed (the panel finds each item's feature layer by its
			// name); each gets its table-name tag and geometry type.
			if (!(layer instanceof FeatureLayer)) {
				continue;
			}
			FeatureLayer featureLayer = (FeatureLayer) layer;

			// The tag holds the backing table's name.
			summary.setTag(featureLayer.getTable().getName());
			summary.setGeometryType(featureLayer.getGeometryType());

			summary.setTitle(layer.getTitle());
			summary.setLayerName(layer.getLayerName());
			summary.setSelectable(layer.isSelectable());
			summary.setVisible(layer.isVisible());
			summary.setTitle(layer.getTitle());
			summary.setInScale(layer.isInScale());

			listItems.add(summary);
		}
		return listItems;

	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the root's layout_* attributes are not applied from a
		// container.
		View view = inflater.inflate(R.layout.fragment_layermanager, null);
		headView = view.findViewById(R.id.title_item_shortcut_layer_setting);
		// The header reuses the item layout, so its "more" button is hidden while keeping its
		// space.
		headView.findViewById(R.id.mlist_item_more).setVisibility(View.INVISIBLE);
		dragDropListView = (DragDropListView) view.findViewById(R.id.layer_drag_listview);

		// Runs after dragDropListView is found, since loadLayerList uses it.
		loadLayerList();
		RunLogger.log("LayerManagerFragment，图层管理列表");
		return view;
	}

	@Override
	public void onActivityCreatedBody(Bundle savedInstanceState) {
		super.onActivityCreatedBody(savedInstanceState);
		// The cast requires the host to be a LayerManagerActivity and throws ClassCastException
		// otherwise.
		LayerManagerActivity layerManagementActivity = (LayerManagerActivity) getActivity();
	}

	public void loadLayerList() {
		ArrayList<LayerSnapshot> listItems = LayerManagerFragment.buildLayerItems();
		if (listItems == null || listItems.size() == 0) {
			return;
		}
		adapter = new ShortcutLayerSettingsAdapter(getContext());
		adapter.setLayerList(listItems);
		dragDropListView.setDragDropAdapter(adapter);

		// Built after the adapter holds the list, then handed back to the adapter.
		StatusLayerSetting setting = new StatusLayerSetting(headView, listItems, adapter);
		adapter.setStatusLayerSetting(setting);
	}

}
