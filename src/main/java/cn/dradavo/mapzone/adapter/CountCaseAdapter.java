package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The count cases (calculation schemes) of an area or length setting, one ticked row: a tap on a
 * row ticks it.
 */
public class CountCaseAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> countCases;
    /** The ticked row, -1 when none. */
    public int selectedIndex = -1;

    public CountCaseAdapter(Context context, List<String> countCases) {
        this.context = context;
        this.countCases = countCases;
    }

    @Override
    public int getCount() {
        return countCases.size();
    }

    @Override
    public String getItem(int position) {
        return countCases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setText(getItem(position));
        view.setChecked(position == selectedIndex);
        return view;
    }

    /** Ticks the tapped row. */
    public AdapterView.OnItemClickListener createItemClickListener() {
        return (parent, view, position, id) -> {
            selectedIndex = position;
            notifyDataSetChanged();
        };
    }

    /** The ticked count case, "" when none is ticked. */
    public String getSelectedCountCase() {
        return selectedIndex >= 0 && selectedIndex < countCases.size() ? countCases.get(selectedIndex) : "";
    }
}
