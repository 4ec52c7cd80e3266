package cn.dradavo.mapzone.adapter;

import android.content.Context;

import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute tables of a project, shown as ChildTableAdapter shows tables; the list is set later.
 */
public class TableListAdapter extends ChildTableAdapter {
    private final List<TableInfo> tables;

    public TableListAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    private TableListAdapter(Context context, List<TableInfo> tables) {
        super(context, tables);
        this.tables = tables;
    }

    public void setData(List<TableInfo> data) {
        tables.clear();
        tables.addAll(data);
        notifyDataSetChanged();
    }
}
