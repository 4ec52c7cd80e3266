package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.activity.StructFieldActivity;
import cn.dradavo.mapzone.bean.TableNameBean;

import com.draderio.core.data.table.FieldInfo;

import java.util.List;

/**
 * A list of texts, one line an item: the fields of a layer being created (alias and name), or
 * the codes of the dictionary chosen for a field (as the item shows itself). A tap on a field of
 * the new layer opens its properties (StructFieldActivity, openStatus 4).
 */
public class FieldListAdapter<T> extends BaseBeanAdapter<T> {
    private int itemHeightDp;
    private int textSizeSp;

    public FieldListAdapter(Context context, List<T> fields) {
        super(context, fields);
    }

    public void setFields(List<T> fields) {
        setItems(fields);
        notifyDataSetChanged();
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        T item = getItem(position);
        if (item instanceof FieldInfo) {
            FieldInfo field = (FieldInfo) item;
            view.setText(field.alias + "（" + field.name + "）");
        } else {
            view.setText(String.valueOf(item));
        }
        if (itemHeightDp > 0) {
            view.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp,
                    context.getResources().getDisplayMetrics()));
            view.setGravity(android.view.Gravity.CENTER_VERTICAL);
        }
        if (textSizeSp > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        return view;
    }

    /**
     * Rows of at least itemHeightDp, texts of textSizeSp; itemToggle lets a check box in a row
     * report its taps.
     */
    public FieldListAdapter(Context context, List<T> items, int itemHeightDp, boolean itemToggle, int textSizeSp) {
        super(context, items);
        this.itemHeightDp = itemHeightDp;
        this.enableItemToggle = itemToggle;
        this.textSizeSp = textSizeSp;
    }

    public void resetItems(List<T> items) {
        setFields(items);
    }

    public void setItems(List<T> items, boolean refresh) {
        setItems(items);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onClickItem(View view, int position) {
        if (getItem(position) instanceof FieldInfo) {
            Intent intent = new Intent(context, StructFieldActivity.class);
            intent.putExtra("openStatus", 4);
            intent.putExtra("fieldName", ((FieldInfo) getItem(position)).name);
            context.startActivity(intent);
        }
    }

    /**
     * A single-choice list of tables or fields (TableNameBean: alias and name), the row at
     * selectedIndex ticked (-1: none); the list's own item click picks a row.
     */
    public FieldListAdapter(Context context, List<T> items, int selectedIndex) {
        super(context, items);
        this.selectedPosition = selectedIndex;
        this.singleChoice = true;
    }

    private boolean singleChoice;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!singleChoice) {
            return super.getView(position, convertView, parent);
        }
        android.widget.CheckedTextView view = convertView instanceof android.widget.CheckedTextView
                ? (android.widget.CheckedTextView) convertView
                : (android.widget.CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        T item = getItem(position);
        if (item instanceof TableNameBean) {
            TableNameBean bean = (TableNameBean) item;
            view.setText(android.text.TextUtils.isEmpty(bean.getTableAliasName()) ? bean.getTableName()
                    : bean.getTableAliasName() + "（" + bean.getTableName() + "）");
        } else {
            view.setText(String.valueOf(item));
        }
        view.setChecked(position == selectedPosition);
        return view;
    }
}
