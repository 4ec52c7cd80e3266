/*
 * Shows a table's fields as a multiple-choice list and keeps the picked ones as a list of field
 * names. The constructor fills that list from a stored comma-joined value, toggleItem adds or
 * removes one name, and getSelectedValue joins the list again into the same form. Ticks are
 * matched by field name, not by row position.
 */
package cn.dradavo.mapzone.adapter;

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
 * A table's fields with a check mark each, for picking the fields a query result shows. The
 * picked fields are kept in the order they were picked; as a value they are their names joined by
 * ",", the form the layer's show fields are stored in.
 */
public class FieldListAdapter4 extends BaseAdapter {
    private final ArrayList<FieldInfo> fields;
    private final Context context;
    /**
     * Holds fieldName values in their exact case from the fields list, with no duplicates; the
     * order of this list is the order of the output.
     */
    private final ArrayList<String> selectedNames = new ArrayList<>();

    public FieldListAdapter4(ArrayList<FieldInfo> fields, Context context, String value) {
        this.fields = fields;
        this.context = context;
        // Null and "" leave nothing picked. For fields NAME and AREA and value "name,
        // AREA,foo,NAME" the result is [NAME, AREA]: parts are trimmed and matched ignoring case,
        // unknown names are dropped, and repeats are skipped.
        if (!TextUtils.isEmpty(value)) {
            for (String name : value.split(",")) {
                int index = indexOf(name.trim());
                if (index != -1 && !selectedNames.contains(fields.get(index).fieldName)) {
                    selectedNames.add(fields.get(index).fieldName);
                }
            }
        }
    }

    /**
     * Returns the first field whose name equals the given one ignoring case, or -1 when there is
     * none.
     */
    private int indexOf(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).fieldName.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * remove returns false when the name is absent, so a tap on an unpicked field appends it to
     * the end and a tap on a picked one takes it out.
     */
    public void toggleItem(int position) {
        String name = fields.get(position).fieldName;
        if (!selectedNames.remove(name)) {
            selectedNames.add(name);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedNames.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns "" when nothing is picked; two picks give, for example, "NAME,AREA".
     */
    public String getSelectedValue() {
        return TextUtils.join(",", selectedNames);
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    public ArrayList<String> getSelectedFieldNames() {
        return new ArrayList<>(selectedNames);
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
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(context).inflate(
                        android.R.layout.simple_list_item_multiple_choice, parent, false);
        FieldInfo field = fields.get(position);
        // A field with no alias shows its name twice, for example NAME（NAME）.
        String alias = TextUtils.isEmpty(field.aliasName) ? field.fieldName : field.aliasName;
        view.setText(alias + "（" + field.fieldName + "）");
        // The check follows the name, so it stays correct however the rows are recycled.
        view.setChecked(selectedNames.contains(field.fieldName));
        return view;
    }
}
