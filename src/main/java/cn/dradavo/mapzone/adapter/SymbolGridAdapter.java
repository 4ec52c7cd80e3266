/*
 * Shows each SVG icon name as the text of a grid cell. A cell is the root view of
 * item_symbol_grid, and the grid reuses a cell it passes back.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.util.List;

/** The grid of SVG marker icons of the point symbol editor, a cell an icon name. */
public class SymbolGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> svgNames;

    public SymbolGridAdapter(Context context, List<String> svgNames) {
        this.context = context;
        this.svgNames = svgNames;
    }

    @Override
    public int getCount() {
        return svgNames.size();
    }

    @Override
    public Object getItem(int position) {
        return svgNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout's root view to be a TextView; a recycled view is kept as it
        // is and only its text is replaced.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_symbol_grid, parent, false));
        view.setText(svgNames.get(position));
        return view;
    }
}
