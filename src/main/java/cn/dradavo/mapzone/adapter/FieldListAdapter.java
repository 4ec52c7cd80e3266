package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderio.core.data.table.FieldInfo;

import java.util.List;

/**
 * The fields of a layer being created, one line each with the field's alias and name.
 */
public class FieldListAdapter extends BaseBeanAdapter<FieldInfo> {

    public FieldListAdapter(Context context, List<FieldInfo> fields) {
        super(context, fields);
    }

    public void setFields(List<FieldInfo> fields) {
        setItems(fields);
        notifyDataSetChanged();
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        FieldInfo field = getItem(position);
        view.setText(field.aliasName + "（" + field.fieldName + "）");
        return view;
    }
}
