/*
 * Gives a list view one text row for each layer: the layer's name, with a geometry-type icon on
 * the left for feature layers. The list can be replaced later with setData.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;

import cn.dradavo.mapzone.project.PopupUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a map document, each by its name, a vector layer with the icon of its geometry
 * type.
 */
public class LayerListAdapter extends BaseAdapter {
    private final Context context;
    private List<MapLayer> layers;

    /**
     * Starts with an empty list so the adapter can be attached before any layers are known.
     */
    public LayerListAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    public LayerListAdapter(Context context, List<MapLayer> layers) {
        this.context = context;
        this.layers = layers;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to that list show up on the
     * next redraw.
     */
    public void setData(List<MapLayer> layers) {
        this.layers = layers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return layers.size();
    }

    @Override
    public MapLayer getItem(int position) {
        return layers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MapLayer layer = layers.get(position);
        view.setPadding(16, 16, 16, 16);
        view.setCompoundDrawablePadding(16);
        // Layers that are not FeatureLayer get 0, which sets no drawable and also clears any icon
        // left on a recycled row.
        int icon = layer instanceof FeatureLayer ? PopupUtils.getGeometryIcon(((FeatureLayer) layer).getGeometryType()) : 0;
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        view.setText(layer.getName());
        return view;
    }
}
