package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute tables of a project, each by its title.
 */
public class TableListAdapter extends BaseAdapter {
    private final Context context;
    private List<TableInfo> tables = new ArrayList<>();

    public TableListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<TableInfo> tables) {
        this.tables = tables;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tables.size();
    }

    @Override
    public TableInfo getItem(int position) {
        return tables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(16, 16, 16, 16);
        view.setText(tables.get(position).getTitle());
        return view;
    }
}
