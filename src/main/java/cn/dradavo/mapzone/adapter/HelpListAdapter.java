package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The help screen's questions, one line each.
 */
public class HelpListAdapter extends ArrayAdapter<String> {
    public HelpListAdapter(Context context, List<String> problems) {
        super(context, android.R.layout.simple_list_item_1, problems);
    }
}
