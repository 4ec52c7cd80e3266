/*
 * Lists LayerSnapshot entries in a RecyclerView, each a TextView built in code that shows the
 * layer name with a geometry icon from PopupUtils on its left. selectedPosition marks the
 * highlighted row and changes only through setSelectedPosition. A tap does not change it; it only
 * calls the listener with the position the row was bound to, and the listener decides whether to
 * select that row.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.project.PopupUtils;
import cn.dradavo.mapzone.wiget.LayerSnapshot;

import java.util.List;

/**
 * The layers a shapefile or a configuration can go into, each by its name and geometry icon; the
 * chosen one is highlighted and a tap is handed to the listener.
 */
public class ShapeLayerAdapter extends RecyclerView.Adapter<ShapeLayerAdapter.LayerHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<LayerSnapshot> layers;
    private OnItemClickListener onItemClickListener;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public ShapeLayerAdapter(Context context, List<LayerSnapshot> layers) {
        this.context = context;
        this.layers = layers;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds every row, because both the old and the new highlighted row must change colour.
        notifyDataSetChanged();
    }

    @Override
    public LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // These padding values are raw pixels and are not scaled for screen density.
        view.setPadding(16, 20, 16, 20);
        view.setCompoundDrawablePadding(16);
        return new LayerHolder(view);
    }

    @Override
    public void onBindViewHolder(LayerHolder holder, final int position) {
        LayerSnapshot layer = layers.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(layer.getLayerName());
        view.setCompoundDrawablesWithIntrinsicBounds(PopupUtils.getGeometryIcon(layer.getGeometryType()), 0, 0, 0);
        view.setBackgroundColor(position == selectedPosition ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
        // Set again on each bind, so a click reports the position this view shows now and not the
        // one from its last use.
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    static class LayerHolder extends RecyclerView.ViewHolder {
        LayerHolder(View itemView) {
            super(itemView);
        }
    }
}
