/*
 * Lists dictionaries by domain name and, in select mode, keeps one tick per row in a boolean array
 * parallel to the data. setData resets every tick, and selectAll and invertSelection change all of
 * them at once. getSelectedItems collects the ticked dictionaries in list order.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draderio.base.data.dict.Dictionary2;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionaries by their domain names. In mode 2 each row has a check box, and the ticked
 * dictionaries are the selected items (for importing them).
 */
public class DictionaryListAdapter extends BaseAdapter {
    public static final int MODE_SELECT = 2;
    private final Context context;
    private List<Dictionary2> data = new ArrayList<>();
    /**
     * Same length as data; setData makes a new all-false array, so earlier ticks are dropped.
     */
    private boolean[] checked = new boolean[0];
    private int mode;

    public DictionaryListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Any mode other than 2 shows plain rows without check boxes.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setData(List<Dictionary2> data) {
        this.data = data;
        this.checked = new boolean[data.size()];
        notifyDataSetChanged();
    }

    public ArrayList<Dictionary2> getSelectedItems() {
        ArrayList<Dictionary2> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(data.get(i));
            }
        }
        return selected;
    }

    public void selectAll() {
        java.util.Arrays.fill(checked, true);
        notifyDataSetChanged();
    }

    public void invertSelection() {
        for (int i = 0; i < checked.length; i++) {
            // For example, ticks true, false, false become false, true, true.
            checked[i] = !checked[i];
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Dictionary2 getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String name = data.get(position).getDomainName();
        if (mode != MODE_SELECT) {
            TextView text = new TextView(context);
            text.setPadding(16, 16, 16, 16);
            text.setText(name);
            return text;
        }
        // Rows are built fresh on every call rather than recycled, so no old listener writes into
        // another position.
        CheckBox box = new CheckBox(context);
        box.setText(name);
        box.setChecked(checked[position]);
        // The listener is attached after setChecked, so restoring the stored tick does not write
        // back into the array.
        box.setOnCheckedChangeListener((view, isChecked) -> checked[position] = isChecked);
        return box;
    }
}
