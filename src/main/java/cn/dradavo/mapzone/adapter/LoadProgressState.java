/*
 * Shows one check box for each export part and stores the ticks in a boolean array indexed by
 * position. The array is filled once in the constructor and written by each box's listener;
 * getSelectedItems reads it.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cn.dradavo.mapzone.bean.ExportDataConfigBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts a configuration package can hold, one check box each; a part the project has none of
 * cannot be ticked. Every available part starts ticked.
 */
public class LoadProgressState extends BaseAdapter {
    private final Context context;
    private final List<ExportDataConfigBean> items;
    /**
     * Sized from the list at construction, so the items list must keep the same length while this
     * adapter is in use.
     */
    private final boolean[] checked;

    public LoadProgressState(Context context, List<ExportDataConfigBean> items) {
        this.context = context;
        this.items = items;
        this.checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = items.get(i).isAvailable();
        }
    }

    /**
     * Returns the ticked parts in list order. Unavailable parts start unticked and their boxes are
     * disabled, so they are never returned unless some other code sets their flags.
     */
    public ArrayList<ExportDataConfigBean> getSelectedItems() {
        ArrayList<ExportDataConfigBean> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ExportDataConfigBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new box is built on every call, so no listener from another row is carried over by
        // recycling.
        CheckBox box = new CheckBox(context);
        ExportDataConfigBean item = items.get(position);
        box.setText(item.getExportName());
        box.setEnabled(item.isAvailable());
        box.setChecked(checked[position]);
        // Writes each change back to the array, so a row that scrolls off and is rebuilt shows its
        // saved tick.
        box.setOnCheckedChangeListener((view, isChecked) -> checked[position] = isChecked);
        return box;
    }
}
