package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list of texts, one line each (the help screen's questions, the used map tokens).
 */
public class StringListAdapter extends ArrayAdapter<String> {
    public StringListAdapter(Context context, List<String> texts) {
        super(context, android.R.layout.simple_list_item_1, texts);
    }
}
