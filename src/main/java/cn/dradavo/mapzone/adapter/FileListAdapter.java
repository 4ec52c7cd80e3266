/*
 * Gives a list view one row for each map in data, built from the map's "icon" and "name". The
 * "path" value is not shown and is left for callers to read through getItem.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entries of a file browser: each a map with "icon" (a drawable id), "name" and "path", shown
 * as the icon before the name.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts as an empty list so getCount works before setData; setData keeps the caller's list
     * itself rather than a copy.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Map<String, Object> item = data.get(position);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are raw pixels, not dp, so rows look smaller on dense screens.
        view.setPadding(16, 20, 16, 20);
        view.setCompoundDrawablePadding(16);
        // The "icon" value must be an Integer resource id, placed left of the text; the 0s leave
        // the other sides without a drawable.
        view.setCompoundDrawablesWithIntrinsicBounds((Integer) item.get("icon"), 0, 0, 0);
        view.setText((String) item.get("name"));
        return view;
    }
}
