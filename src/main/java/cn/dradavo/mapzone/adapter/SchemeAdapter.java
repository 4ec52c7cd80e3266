package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.transfer.bean.SchemeBean;

import java.util.List;

/**
 * The list of the data download schemes the server offers, each by its name; a tap is handed to the listener.
 */
public class SchemeAdapter extends RecyclerView.Adapter<SchemeAdapter.ItemHolder> {

    public interface SchemeItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<SchemeBean> items;
    private SchemeItemClickListener onItemClickListener;

    public SchemeAdapter(Context context, List<SchemeBean> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(SchemeItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setPadding(24, 24, 24, 24);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        ((TextView) holder.itemView).setText(items.get(position).getSchemeName());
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
