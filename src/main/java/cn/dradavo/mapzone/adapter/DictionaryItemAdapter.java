/*
 * Lays out a dictionary field's "code-name" entries as grid cells for the query condition page. It
 * colours the cells whose code appears among the chosen codes that
 * QueryFieldAdapter.selectedValues holds under the field's name. The shared map is read on every
 * draw, so a change to it shows after notifyDataSetChanged, and setItems swaps the entries and the
 * field and redraws.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The grid of a dictionary field's values ("code-name") on the query condition page: each cell
 * shows the name, and the cells whose code is among the field's chosen codes
 * (QueryFieldAdapter.selectedValues, "code,code") are marked.
 */
public class DictionaryItemAdapter extends BaseAdapter {
    private final Activity activity;
    private ArrayList<String> items;
    private FieldInfo field;

    public DictionaryItemAdapter(Activity activity, ArrayList<String> items, FieldInfo field) {
        this.activity = activity;
        setItems(items, field);
    }

    public void setItems(ArrayList<String> items, FieldInfo field) {
        this.items = items == null ? new ArrayList<>() : items;
        this.field = field;
        notifyDataSetChanged();
    }

    /** The code of a "code-name" entry: the part before the first "-". */
    static String codeOf(String item) {
        // For example "12-abc" gives code "12", and an entry without a dash is its own code; only
        // the first dash splits, so "12-a-b" also gives "12".
        int dash = item.indexOf('-');
        return dash < 0 ? item : item.substring(0, dash);
    }

    protected boolean isChecked(int position) {
        String chosen = field == null ? null : QueryFieldAdapter.selectedValues.get(field.fieldName);
        // Codes must match whole: with the chosen codes "1,12", code "2" is left unmarked.
        return !TextUtils.isEmpty(chosen) && Arrays.asList(chosen.split(",")).contains(codeOf(items.get(position)));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 16, 8, 16);
        String item = items.get(position);
        int dash = item.indexOf('-');
        // The cell shows the part after the first dash ("abc" for "12-abc"), or the whole entry
        // when there is no dash.
        cell.setText(dash < 0 ? item : item.substring(dash + 1));
        boolean checked = isChecked(position);
        // Marked cells get a blue background with white text; the others get light grey with dark
        // text.
        cell.setBackgroundColor(checked ? 0xFF1E6FD9 : 0xFFE8E8E8);
        cell.setTextColor(checked ? Color.WHITE : 0xFF202020);
        return cell;
    }
}
