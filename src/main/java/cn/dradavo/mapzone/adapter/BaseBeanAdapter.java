package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of beans whose rows a subclass builds: a tap on a row goes to onClickItem, a long press
 * (when setLongClickEnabled is on) to onItemLongClick and, when enableItemToggle is set, a tap on
 * the row's check box to onToggleItem.
 */
public abstract class BaseBeanAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected List<T> dataList;
    protected boolean enableItemToggle = false;
    protected int selectedPosition = -1;

    public BaseBeanAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.dataList = items == null ? new ArrayList<>() : items;
    }

    public void setItems(List<T> items) {
        this.dataList = items;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = createItemView(position, convertView, parent);
        view.setOnClickListener(v -> onClickItem(v, position));
        if (longClickEnabled) {
            view.setOnLongClickListener(v -> {
                onItemLongClick(v, position);
                return true;
            });
        }
        CompoundButton toggle = enableItemToggle ? findToggle(view) : null;
        if (toggle != null) {
            toggle.setOnClickListener(v -> onToggleItem(v, position));
        }
        return view;
    }

    private static CompoundButton findToggle(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = findToggle(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected abstract View createItemView(int position, View convertView, ViewGroup parent);

    protected void onClickItem(View view, int position) {
    }

    protected void onItemLongClick(View view, int position) {
    }

    protected void onToggleItem(View view, int position) {
    }

    /** Whether a long press on a row goes to onItemLongClick; off unless a subclass turns it on. */
    private boolean longClickEnabled;

    public void setLongClickEnabled(boolean enabled) {
        this.longClickEnabled = enabled;
    }
}
