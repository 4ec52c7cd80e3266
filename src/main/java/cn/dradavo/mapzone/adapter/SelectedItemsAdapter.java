package cn.dradavo.mapzone.adapter;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The grid of a dictionary field's chosen values ("code-name") on the query condition page, shown
 * when the field has too many values to list them all; every cell is marked.
 */
public class SelectedItemsAdapter extends DictionaryItemAdapter {

    public SelectedItemsAdapter(Activity activity, ArrayList<String> items) {
        super(activity, items, null);
    }

    public void setItems(ArrayList<String> items) {
        setItems(items, null);
    }

    @Override
    protected boolean isChecked(int position) {
        return true;
    }
}
