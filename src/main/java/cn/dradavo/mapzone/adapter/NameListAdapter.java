/*
 * A base RecyclerView adapter: each item is a padded TextView showing nameOf(item), and a tap is
 * passed on with its position to the current listener. Subclasses choose the item type, give the
 * name, and expose a typed setter for the listener, as MissionAdapter does.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of entries each shown by its name; a tap is handed to the listener. The scheme and
 * mission lists of the download screen are two of these.
 */
public abstract class NameListAdapter<T> extends RecyclerView.Adapter<NameListAdapter.ItemHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<T> items;
    /**
     * May stay null, and can be set after binding, because it is read at tap time.
     */
    private ItemClickListener onItemClickListener;

    protected NameListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    protected void setItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Must not return null for a shown item; its result is the only text in the row.
     */
    protected abstract String nameOf(T item);

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Padding is in raw pixels. The cast to TextView in onBindViewHolder depends on every
        // holder being made here.
        TextView view = new TextView(context);
        view.setPadding(24, 24, 24, 24);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        ((TextView) holder.itemView).setText(nameOf(items.get(position)));
        // A new listener is set on each bind so a recycled row reports its new position.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
