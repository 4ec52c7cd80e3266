package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.StructFieldActivity;
import cn.dradavo.mapzone.wiget.DragSortListener;

import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;

/**
 * The fields of one table on its field screen: a tap on a row opens the field's properties
 * (StructFieldActivity, openStatus 2). In sort mode each row shows a check box, whose ticked
 * positions are kept as texts in the order ticked, and a handle that drags the row to another place.
 */
public class FieldListAdapter2 extends BaseBeanAdapter<FieldInfo> implements DragSortListener {
    private final String tableName;
    private final ArrayList<String> selectedPositions = new ArrayList<>();
    private boolean sortMode;

    public FieldListAdapter2(Context context, ArrayList<FieldInfo> fields, String tableName) {
        super(context, fields);
        this.tableName = tableName;
        this.enableItemToggle = true;
    }

    public void setFields(ArrayList<FieldInfo> fields) {
        setItems(fields);
    }

    public ArrayList<String> getSelectedPositions() {
        return selectedPositions;
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_layer_field, parent, false);
        FieldInfo field = getItem(position);
        ((TextView) view.findViewById(R.id.tv_field_name)).setText(field.alias + "（" + field.name + "）");
        ((TextView) view.findViewById(R.id.tv_field_type)).setText(FieldInfo.getTypeDisplayName(field.dataType));
        CheckBox check = view.findViewById(R.id.cb_field_select);
        check.setVisibility(sortMode ? View.VISIBLE : View.GONE);
        check.setChecked(selectedPositions.contains(String.valueOf(position)));
        view.findViewById(R.id.iv_field_drag).setVisibility(sortMode ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    protected void onClickItem(View view, int position) {
        if (sortMode) {
            return;
        }
        Intent intent = new Intent(context, StructFieldActivity.class);
        intent.putExtra("openStatus", 2);
        intent.putExtra("tableName", tableName);
        intent.putExtra("fieldName", getItem(position).name);
        context.startActivity(intent);
    }

    @Override
    protected void onToggleItem(View view, int position) {
        String key = String.valueOf(position);
        if (!selectedPositions.remove(key)) {
            selectedPositions.add(key);
        }
    }

    @Override
    public void onItemDragStarted(ListView listView, View view, int position, long id) {
    }

    /** Moves the field in the list the screen saves from; the ticks, kept by position, are cleared. */
    @Override
    public void onItemMoved(ListView listView, View view, int fromPosition, int toPosition, long toId) {
        dataList.add(toPosition, dataList.remove(fromPosition));
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getDragViewId() {
        return sortMode ? R.id.iv_field_drag : View.NO_ID;
    }
}
