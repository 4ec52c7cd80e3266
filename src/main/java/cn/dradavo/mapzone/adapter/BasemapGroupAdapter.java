/*
 * Shows layer groups and single base layers in one list, with all groups first. A position below
 * the group count points to a group; any other position points into baseLayers, shifted back by
 * the group count. Each row shows a name, an icon from AppConfig.chineseLayerIcons or a default
 * local or group icon, and a selected marker that follows the tile layer's visibility. A tap flips
 * visibility, turning the whole group on or off when the row is a group. Taps are refused while
 * map registration is running. After a tap, layers are synced with an open project and the panel
 * rebuilds its adapters.
 */
package cn.dradavo.mapzone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.MapRegistrationActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.view.ShortcutLayerMenu;
import cn.dradavo.mapzone.wiget.basemap.LayerGroup;
import cn.dradavo.mapzone.wiget.basemap.LayerItem;
import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import app.map.layer.MapLayer;
import gis.sdk.core.base.engine.data.project.ProjectLoader;

import java.util.ArrayList;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class BasemapGroupAdapter extends RecyclerView.Adapter<BasemapGroupAdapter.BasemapGroupViewHolder> {

	private ArrayList<LayerItem> baseLayers;
	private ArrayList<LayerGroup> layerGroups;
	private BaseMainActivity activity;
	private LayoutInflater inflater;
	private ShortcutLayerMenu mapPanel;


	public BasemapGroupAdapter(BaseMainActivity activity, ShortcutLayerMenu mapPanel, ArrayList<LayerItem> baseLayers, ArrayList<LayerGroup> layerGroups) {
		this.activity = activity;
		this.mapPanel = mapPanel;
		this.baseLayers = baseLayers;
		this.layerGroups = layerGroups;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public BasemapGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new BasemapGroupViewHolder(inflater.inflate(R.layout.shortcut_basemap_item, parent, false));
	}

	@Override
	public void onBindViewHolder(BasemapGroupViewHolder holder, final int position) {
		// The click handler reads the position from this tag instead of the value captured when
		// the row was bound.
		holder.itemContainer.setTag(position);
		String name = null;
		MapLayer layer = null;
		int layerType = 0;
		// Example: with 2 groups and 3 base layers, positions 0 and 1 are groups and position 2
		// maps to baseLayers[0].
		if (layerGroups.size() != 0) {
			if (position < layerGroups.size()) {
				LayerGroup layerGroup = layerGroups.get(position);
				name = layerGroup.getName();
				holder.nameView.setText(name);
				// A group stands for its first layer when showing the selected state, so every
				// group needs at least one layer.
				layer = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayer(layerGroup.getLayers().get(0).getName());
				// A layerType of 1 picks the group default icon below. 0 keeps the single-layer
				// default.
				layerType = 1;
			} else {
				LayerItem layerItem = baseLayers.get(position - layerGroups.size());
				name = layerItem.getName();
				holder.nameView.setText(name);
				layer = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayer(name);
			}
		} else {
			LayerItem layerItem = baseLayers.get(position);
			name = layerItem.getName();
			holder.nameView.setText(name);
			layer = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().findLayer(name);
		}
		Map<String, Integer> chineseLayerIcons = AppConfig.chineseLayerIcons;
		String finalName = name;
		// Every key that doesn't match sets the default icon. A matching key then overrides it and
		// stops the loop. If the icon map is empty, no background is set at all.
		for (String key : chineseLayerIcons.keySet()) {
			if (key.equals(finalName)) {
				int iconId = chineseLayerIcons.get(key);
				holder.previewImage.setBackgroundResource(iconId);
				break;
			} else {
				if (layerType == 0 ) {
					holder.previewImage.setBackgroundResource(R.drawable.ic_local_image);
				} else if (layerType == 1) {
					holder.previewImage.setBackgroundResource(R.drawable.ic_localgroup_image);
				}

			}
		}
		// If the tile manager doesn't know the layer, the marker keeps whatever visibility the
		// recycled view had.
		if (layer != null) {
			if (!layer.isVisible()) {
				holder.selectedIcon.setVisibility(View.GONE);
			} else {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			}
		}

		holder.itemContainer.setOnClickListener(new SafeClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

				if (MapRegistrationActivity.isRegistering) {
					DialogHelper.getInstance().showMessage(activity,"正在进行地图配准，请不要切换底图");
					return;
				} else {
					int position = (Integer) v.getTag();
					if (layerGroups.size() != 0) {
						if (position < layerGroups.size()) {
							//显示分组
							String layerName = layerGroups.get(position).getLayers().get(0).getName();
							MapLayer mapLayer = mapControl.getTileLayerManager().findLayer(layerName);
							// The group's new state comes from its first layer alone. If that
							// layer is visible, every layer in the group is hidden; otherwise
							// every layer is shown. A group with mixed visibility therefore ends
							// up all one way.
							if (mapLayer.isVisible()) {
								ArrayList<LayerItem> layerItems = layerGroups.get(position).getLayers();
								for (int i = 0; i < layerItems.size(); i++) {
									String name = layerItems.get(i).getName();
									mapControl.getTileLayerManager().setLayerVisible(name, false);
								}
							} else {
								ArrayList<LayerItem> layerItems = layerGroups.get(position).getLayers();
								for (int i = 0; i < layerItems.size(); i++) {
									String name = layerItems.get(i).getName();
									mapControl.getTileLayerManager().setLayerVisible(name, true);
								}
							}
						} else {
							String  layerName = baseLayers.get(position - layerGroups.size()).getName();
							MapLayer mapLayer = mapControl.getTileLayerManager().findLayer(layerName);
							if (mapLayer.isVisible()) {
								mapControl.getTileLayerManager().setLayerVisible(layerName,false);
							} else {
								mapControl.getTileLayerManager().setLayerVisible(layerName,true);
							}
						}
					} else {
						String layerName = baseLayers.get((Integer) v.getTag()).getName();
						MapLayer mapLayer = mapControl.getTileLayerManager().findLayer(layerName);
						if (mapLayer.isVisible()) {
							mapControl.getTileLayerManager().setLayerVisible(layerName,false);
						} else {
							mapControl.getTileLayerManager().setLayerVisible(layerName,true);
						}
					}

					// 刷新图层顺序
					if (ConfigManager.getInstance().hasOpenProject()) {
						// A sync only happens while a project is open. Without one, only the tile
						// manager's visibility changes.
						ProjectLoader.getInstance(activity).syncLayers(mapControl);
					}

					// Rebuilding the panel's adapters redraws the selected markers from the new
					// visibility.
					mapPanel.refreshAdapters();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// The count has to match the mapping in onBindViewHolder: groups plus single layers.
		return baseLayers.size() + layerGroups.size();
	}


	public class BasemapGroupViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		ImageView selectedIcon;
		ImageView previewImage;
		LinearLayout itemContainer;

		public BasemapGroupViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.shortcut_basemap_item_name);
			selectedIcon = itemView.findViewById(R.id.shortcut_basemap_item_selected);
			previewImage = itemView.findViewById(R.id.shortcut_basemap_item_preview);
			itemContainer = itemView.findViewById(R.id.shortcut_basemap_item);
		}
	}
}
