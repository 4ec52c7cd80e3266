/*
 * Lists, as a ListView adapter, the fields of every page of a form that have a data key, with one
 * row per field showing its title and the record's value for that key. The field list is fixed
 * when the adapter is built, while the values are looked up in the record each time a row is
 * drawn.
 */
package com.lorvetec.common.form.ui.adapter;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form's pages with a record's values, one "title：value" row each, for fields
 * that have a data key.
 */
public class FormDataAdapter extends BaseAdapter {
    private final List<FormCell> cells = new ArrayList<>();
    private final FormModel values;

    public FormDataAdapter(FormDefinition form, FormModel values) {
        this.values = values;
        for (FormTab page : form.getPages()) {
            for (FormCell cell : page.getWidgets()) {
                // TextUtils.isEmpty skips both null and "" keys, since a field without a key has
                // no value to look up.
                if (!TextUtils.isEmpty(cell.getDataKey())) {
                    cells.add(cell);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public FormCell getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come from this adapter only, so a non-null convertView is always a
        // TextView made below.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(parent.getContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // This is 8 dp in pixels; at density 2 it gives 16 px left and right and 8 px top and
            // bottom.
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding / 2, padding, padding / 2);
        }
        FormCell cell = cells.get(position);
        // With no record, or no value for the key, the row shows the title and the colon with
        // nothing after it.
        String value = values == null ? null : values.getValue(cell.getDataKey());
        row.setText(cell.getTitle() + "：" + (value == null ? "" : value));
        return row;
    }
}
