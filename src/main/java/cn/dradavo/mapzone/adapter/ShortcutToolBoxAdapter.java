package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;

import java.util.List;

/**
 * The tool grid of a settings screen whose tools are handled by one listener: a tap hands the
 * tool's view (its text is the tool's name) to the listener.
 */
public class ShortcutToolBoxAdapter extends ToolBoxAdapter {
    private View.OnClickListener onToolClickListener;

    public ShortcutToolBoxAdapter(Context context, List<ShortcutToolBoxBean> items) {
        super(context, items);
    }

    public void setOnToolClickListener(View.OnClickListener listener) {
        this.onToolClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setOnClickListener(onToolClickListener);
        return view;
    }
}
