package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.bean.DetailsMenusBean;

import java.util.List;

/**
 * A grid of a record's tool menu entries, each its icon above its name; an empty entry shows a
 * blank cell. The grid's own item click listener handles the taps.
 */
public class DetailsMenusAdapter extends BaseBeanAdapter<DetailsMenusBean> {

    public DetailsMenusAdapter(Context context, List<DetailsMenusBean> menus) {
        super(context, menus);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        DetailsMenusBean menu = getItem(position);
        view.setCompoundDrawablesWithIntrinsicBounds(0, menu.isEmpty() ? 0 : menu.getMenuImgResourceId(), 0, 0);
        view.setText(menu.isEmpty() ? "" : menu.getMenuName());
        return view;
    }
}
