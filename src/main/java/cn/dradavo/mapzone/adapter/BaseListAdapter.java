package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of named entries, each with an icon (a drawable id, at the same position); the popups
 * that show it build their own rows from icons and getValues().
 */
public class BaseListAdapter extends BaseAdapter {
    protected final Context context;
    protected final List<Integer> icons;
    private final List<String> values;

    public BaseListAdapter(Context context, List<Integer> icons, List<String> values) {
        this.context = context;
        this.icons = icons;
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public String getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        view.setText(values.get(position));
        return view;
    }

    private boolean singleChoice;

    /** One entry at a time is chosen: the popup that shows the list marks it. */
    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }
}
