package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.wiget.ToolbarItem;

import java.util.List;

/**
 * The grid of a screen's tools: each item shows its icon above its name; getItem hands the
 * ToolbarItem to the grid's click listener, which acts on its name.
 */
public class ToolBoxAdapter extends BaseAdapter {
    private final Context context;
    private final List<? extends ToolbarItem> items;

    public ToolBoxAdapter(Context context, List<? extends ToolbarItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ToolbarItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ToolbarItem item = items.get(position);
        view.setGravity(Gravity.CENTER);
        view.setPadding(8, 16, 8, 16);
        // two lines for every name: a grid row takes the height of its last cell, a longer name of one cell would run under the next row
        view.setLines(2);
        view.setText(item.getName());
        // every icon at one size, so that no cell's name is pushed out of its row
        android.graphics.drawable.Drawable icon = item.getImg() == 0 ? null : context.getDrawable(item.getImg());
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        if (icon != null) icon.setBounds(0, 0, size, size);
        view.setCompoundDrawables(null, icon, null, null);
        return view;
    }
}
