package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The child tables of a record's table, to choose one to open: each shown by its alias (its name
 * when it has none); getItem hands the TableInfo on.
 */
public class ChildTableAdapter extends BaseAdapter {
    private final Context context;
    private final List<TableInfo> tables;

    public ChildTableAdapter(Context context, List<TableInfo> tables) {
        this.context = context;
        this.tables = tables == null ? new ArrayList<>() : tables;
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
        TableInfo table = tables.get(position);
        view.setPadding(24, 20, 24, 20);
        view.setText(TextUtils.isEmpty(table.getAliasName()) ? table.getName() : table.getAliasName());
        return view;
    }
}
