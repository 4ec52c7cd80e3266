/*
 * Backs a multiple-choice list of fields and keeps the picked fields apart from the rows, in the
 * order they were picked. Picks are matched to fields by name rather than by object.
 * toggleSelection refuses a new pick once maxSelection fields are picked, while dropping one
 * always works. Each getView reads its check from the selection, so after any change a
 * notifyDataSetChanged redraws the checks.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;

/**
 * The fields a grouped statistics may use, each row checked when picked. At most maxSelection
 * fields are picked, kept in the order they were picked; fields are matched by name.
 */
public class FieldSelectAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<FieldInfo> fields = new ArrayList<>();
    /**
     * Kept in pick order; getSelectedFields returns them in this order.
     */
    private final ArrayList<FieldInfo> selected = new ArrayList<>();
    /**
     * With no maximum set, any number of fields can be picked.
     */
    private int maxSelection = Integer.MAX_VALUE;

    public FieldSelectAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows but not the picks, so a pick whose name is not among the new fields stays
     * selected.
     */
    public void setFields(ArrayList<FieldInfo> fields) {
        this.fields = fields;
        notifyDataSetChanged();
    }

    public void setSelectedFields(ArrayList<FieldInfo> fields) {
        selected.clear();
        // The maximum is not applied here; every given field is taken as picked.
        selected.addAll(fields);
        notifyDataSetChanged();
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public ArrayList<FieldInfo> getSelectedFields() {
        // A copy, so callers cannot change the selection through it.
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    /** Picks or drops the field at index; false when it would pass the maximum. */
    public boolean toggleSelection(int index) {
        FieldInfo field = fields.get(index);
        // The lookup is by name, so a different object with the same name counts as picked.
        int at = indexOfSelected(field);
        if (at >= 0) {
            selected.remove(at);
        } else if (selected.size() >= maxSelection) {
            return false;
        } else {
            selected.add(field);
        }
        notifyDataSetChanged();
        return true;
    }

    private int indexOfSelected(FieldInfo field) {
        for (int i = 0; i < selected.size(); i++) {
            // Names are compared exactly, ignoring case is not done.
            if (selected.get(i).name.equals(field.name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public FieldInfo getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        FieldInfo field = fields.get(position);
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(TextUtils.isEmpty(field.displayName) ? field.name : field.displayName);
        // Recycled row views carry an old check, so the check is set again on each bind.
        text.setChecked(indexOfSelected(field) >= 0);
        return convertView;
    }
}
