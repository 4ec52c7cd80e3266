/*
 * Shows, for each auto-fill field, its value in the original and in the updated record, and keeps
 * the set of fields to be written. setRecords stores the two rows, and refreshItems must follow it
 * to recompute the ticks from them. The base adapter routes a tap on each row's check box to
 * onToggleItem, and getSelectedItems hands out a copy of the result.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.draderio.base.data.field.FieldItem;
import com.draderio.core.data.table.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto-fill fields of a record after auto-fill ran, one check box each showing the value
 * before and after; the fields whose value changed start ticked, and the ticked ones are updated.
 */
public class AutoFillAdapter extends BaseBeanAdapter<FieldItem> {
    private DataRow originalRecord;
    private DataRow updateRecord;
    private final List<FieldItem> selectedItems = new ArrayList<>();

    public AutoFillAdapter(Context context, List<FieldItem> fields) {
        super(context, fields);
        // Makes the base adapter attach onToggleItem to the row's check box, which here is the row
        // view itself.
        this.enableItemToggle = true;
    }

    public void setRecords(DataRow originalRecord, DataRow updateRecord) {
        this.originalRecord = originalRecord;
        this.updateRecord = updateRecord;
    }

    /** Ticks again the fields whose value differs between the two records. */
    public void refreshItems() {
        selectedItems.clear();
        for (FieldItem item : dataList) {
            // TextUtils.equals counts two nulls as equal, so a field missing from both records, or
            // two null records, stays unticked.
            if (!TextUtils.equals(valueOf(originalRecord, item), valueOf(updateRecord, item))) {
                selectedItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public List<FieldItem> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    private static String valueOf(DataRow record, FieldItem item) {
        return record == null ? null : record.getValue(item.getName());
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
        FieldItem item = getItem(position);
        String before = valueOf(originalRecord, item);
        String after = valueOf(updateRecord, item);
        box.setText(item.getName() + "：" + (before == null ? "" : before) + " → " + (after == null ? "" : after));
        // Recycled boxes take their tick from selectedItems, not from the row they showed before.
        box.setChecked(selectedItems.contains(item));
        return box;
    }

    @Override
    protected void onToggleItem(View view, int position) {
        FieldItem item = getItem(position);
        // remove returns false when the item was not ticked, so the tap adds it; otherwise the tap
        // has just removed it.
        if (!selectedItems.remove(item)) {
            selectedItems.add(item);
        }
    }
}
