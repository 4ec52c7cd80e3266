/*
 * Binds a list of CheckRule objects to rows that show the rule name and an optional menu button,
 * and forwards row and button clicks to listeners supplied by the owning fragment. Each bind
 * writes the row index into the row's keyed tag and into the button's plain tag, and the listeners
 * use these to find which rule was tapped.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

public class CheckRuleListAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 声明布局装载器
    public static final int TAG_POSITION = R.id.tag_key_position;
    /**
     * Starts empty so getCount returns 0 before setItems runs; setItems keeps the caller's list
     * itself, so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<CheckRule> items = new ArrayList<>();
    private SafeClickListener itemClickListener;
    private SafeClickListener menuClickListener;
    // 为0时显示菜单按钮，否则隐藏
    private int menuVisibility;

    public CheckRuleListAdapter(Context context, SafeClickListener safeClickListener, SafeClickListener menuitemClick) {
        inflater = LayoutInflater.from(context);
        itemClickListener = safeClickListener;
        menuClickListener = menuitemClick;
    }

    public void setItems(ArrayList<CheckRule> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CheckRule getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so an id does not stay with its rule when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_group_check_rule_list, parent, false);// 根据布局文件item_group_check_rule_list.xml生成转换视图对象
            view.setOnClickListener(itemClickListener);
            // The row listener and the menu visibility are set only for a newly inflated row, so
            // changing menuVisibility later leaves recycled rows as they were.
            view.findViewById(R.id.imb_menu_item_check_rule_list).setVisibility((menuVisibility == 0) ? View.VISIBLE : View.GONE);

        }
        // 把从CheckRule中获取的标题等数据显示到列表项中
        CheckRule checkRule = items.get(position);
        TextView textView_name = ViewHolder.findView(view, R.id.tv_name_item_check_rule_list);
        textView_name.setText(checkRule.getName()); // 显示标题
        ImageButton menu = ViewHolder.findView(view, R.id.imb_menu_item_check_rule_list);
        menu.setOnClickListener(menuClickListener);
        menu.setTag(position);
        // A keyed tag is used because ViewHolder.findView fills the row's plain tag with its view
        // cache.
        view.setTag(TAG_POSITION, position);
        return view;
    }

    public void setMenuVisibility(int menuvisibility) {
        menuVisibility = menuvisibility;
    }
}
