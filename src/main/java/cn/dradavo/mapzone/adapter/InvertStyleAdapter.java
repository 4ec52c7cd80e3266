/*
 * Builds one grid cell for each invert-fill style: an InvertStyleView square above a centred name.
 * names and values are parallel arrays and must be the same length; getCount uses names. Every
 * cell uses the one colour given to the constructor.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.view.InvertStyleView;

/**
 * The hatch styles of the invert (outside-mask) fill, one grid cell each: the style drawn in the
 * colour given and its name below.
 */
public class InvertStyleAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;
    private final int[] values;
    private final int color;

    public InvertStyleAdapter(Context context, String[] names, int[] values, int color) {
        this.context = context;
        this.names = names;
        this.values = values;
        this.color = color;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    /**
     * The id is the style value, so an item-click handler gets the chosen style directly as its id
     * argument.
     */
    @Override
    public long getItemId(int position) {
        return values[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell;
        InvertStyleView styleView;
        TextView nameView;
        // A recycled cell is read by child order, style view at 0 and name at 1, which must match
        // the order addView uses below.
        if (convertView instanceof LinearLayout) {
            cell = (LinearLayout) convertView;
            styleView = (InvertStyleView) cell.getChildAt(0);
            nameView = (TextView) cell.getChildAt(1);
        } else {
            // Makes the style view a 48 dp square, converted to pixels for the current screen
            // density.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            styleView = new InvertStyleView(context);
            cell.addView(styleView, new LinearLayout.LayoutParams(size, size));
            nameView = new TextView(context);
            nameView.setGravity(Gravity.CENTER);
            cell.addView(nameView);
        }
        // Colour and value are set on every bind, because a recycled style view still holds the
        // previous cell's style.
        styleView.setColor(color);
        styleView.setValue(values[position]);
        nameView.setText(names[position]);
        return cell;
    }
}
