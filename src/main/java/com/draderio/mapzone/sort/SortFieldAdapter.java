/*
 * Shows one spinner per entry of usedFields, each offering every entry of allFields, and picking
 * an entry replaces the used field at that row. The constructor stores both lists as given, so
 * choices land straight in the caller's usedFields list, and the row count follows that list's
 * size.
 */
package com.draderio.mapzone.sort;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * One row a sort position: a choice among all fields, written into the used list at that position.
 */
public class SortFieldAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<SortField> allFields;
    private final ArrayList<SortField> usedFields;

    public SortFieldAdapter(Context context, ArrayList<SortField> allFields, ArrayList<SortField> usedFields) {
        this.context = context;
        this.allFields = allFields;
        this.usedFields = usedFields;
    }

    @Override
    public int getCount() {
        return usedFields.size();
    }

    @Override
    public SortField getItem(int position) {
        return usedFields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches by field name, not by object, so a different SortField with the same name still
     * counts as found; a used field whose name is in no entry selects index 0, the first of
     * allFields.
     */
    private int indexOf(SortField used) {
        for (int i = 0; i < allFields.size(); i++) {
            if (allFields.get(i).getFieldName().equals(used.getFieldName())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new spinner is built on each call and convertView is not reused, so the shown
        // selection is always read again from usedFields.
        Spinner spinner = new Spinner(context);
        ArrayAdapter<SortField> choices = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, allFields);
        choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(choices);
        spinner.setSelection(indexOf(usedFields.get(position)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View item, int index, long id) {
                // The index is a position in allFields, which backs the spinner's adapter;
                // position is the row this spinner was made for.
                usedFields.set(position, allFields.get(index));
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        return spinner;
    }
}
