/*
 * Keeps the ticked field names as a list of strings apart from the FieldInfo items, so a box is
 * ticked only when its fieldName is in that list. setFieldNames, selectAll and invertSelection
 * replace the list and redraw. onToggleItem flips one name without redrawing. createItemView reads
 * the list to set each box, and getSelectedFields hands out a copy, so callers cannot change the
 * adapter's state through it.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.draderio.core.data.table.DataRow;
import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a layer, one check box each showing the field's alias and its value in the copied
 * row; the ticked field names are what gets pasted. The names given in setFieldNames start ticked.
 */
public class SelectFieldAdapter extends BaseBeanAdapter<FieldInfo> {
    /**
     * May be null, in which case every box shows only the field's alias.
     */
    private final DataRow row;
    private final List<String> selectedFields = new ArrayList<>();

    public SelectFieldAdapter(Context context, List<FieldInfo> fields, DataRow row) {
        super(context, fields);
        this.row = row;
        this.enableItemToggle = true;
    }

    public void setFieldNames(List<String> fieldNames) {
        selectedFields.clear();
        if (fieldNames != null) {
            selectedFields.addAll(fieldNames);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedFields.clear();
        for (FieldInfo field : dataList) {
            selectedFields.add(field.fieldName);
        }
        notifyDataSetChanged();
    }

    public void invertSelection() {
        List<String> inverted = new ArrayList<>();
        for (FieldInfo field : dataList) {
            // Builds the result in the field list's order, so names set earlier that match no
            // field are dropped; e.g. fields A, B and C with A ticked give B and C.
            if (!selectedFields.contains(field.fieldName)) {
                inverted.add(field.fieldName);
            }
        }
        selectedFields.clear();
        selectedFields.addAll(inverted);
        notifyDataSetChanged();
    }

    public List<String> getSelectedFields() {
        return new ArrayList<>(selectedFields);
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled CheckBox; setChecked below is always called, so no tick from the box's
        // last use carries over.
        CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
        FieldInfo field = getItem(position);
        String value = row == null ? null : row.getValue(field.fieldName);
        box.setText(value == null ? field.aliasName : field.aliasName + "：" + value);
        box.setChecked(selectedFields.contains(field.fieldName));
        return box;
    }

    @Override
    protected void onToggleItem(View view, int position) {
        String name = getItem(position).fieldName;
        // remove returns false when the name was not ticked, and only then is it added, so one
        // call flips the name's state.
        if (!selectedFields.remove(name)) {
            selectedFields.add(name);
        }
    }
}
