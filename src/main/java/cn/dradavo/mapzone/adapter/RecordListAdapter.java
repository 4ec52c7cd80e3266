package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of a child table in the sidebar list: one row each with the shown text of its
 * display fields (at most four, as the list's title row has), the row the sidebar has open
 * highlighted. The records are the table's, so their shown text follows its dictionaries.
 */
public class RecordListAdapter extends BaseAdapter {
    private static final int MAX_COLUMNS = 4;

    /** The sidebar list that owns the adapter: which row is open, and closing its child forms. */
    public interface SidebarCallback {
        int getPosition();

        void setPosition(int row);

        void closeChildFragments();
    }

    private final Context context;
    private List<CheckErrorRecord> records;
    private List<FieldInfo> displayFields = new ArrayList<>();
    private SidebarCallback sidebarCallback;

    public RecordListAdapter(Context context, List<CheckErrorRecord> records, TableInfo table) {
        this.context = context;
        this.records = records == null ? new ArrayList<>() : records;
    }

    public void setDisplayFields(List<FieldInfo> displayFields) {
        this.displayFields = displayFields;
    }

    public void setSidebarCallback(SidebarCallback sidebarCallback) {
        this.sidebarCallback = sidebarCallback;
    }

    public List<CheckErrorRecord> getRecords() {
        return records;
    }

    public void setRecords(List<CheckErrorRecord> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public CheckErrorRecord getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setPadding(8, 16, 8, 16);
        CheckErrorRecord record = records.get(position);
        int columns = Math.min(MAX_COLUMNS, displayFields.size());
        for (int i = 0; i < columns; i++) {
            TextView cell = new TextView(context);
            cell.setText(record.getFieldText(displayFields.get(i).name));
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        boolean open = sidebarCallback != null && sidebarCallback.getPosition() == position;
        row.setBackgroundColor(open ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
        return row;
    }
}
