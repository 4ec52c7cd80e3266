/*
 * Draws each visible tree row as a single TextView. The indent grows with the node's depth, a sign
 * is put before the text, and the row is highlighted when its region is the selected node.
 */
package com.draderio.common.ui.tree;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.base.widget.tree.BaseTreeAdapter;
import com.draderio.base.widget.tree.RegionBean;

import java.util.List;

/**
 * Shows each node as a line of text indented by its depth, with a sign for closed (+) and open (-)
 * nodes, the selected one on a highlight.
 */
public class TreeAdapter<T extends RegionBean> extends BaseTreeAdapter<T> {

    public TreeAdapter(ListView listView, Context context, List<T> beans, int defaultExpandLevel)
            throws IllegalAccessException {
        super(listView, context, beans, defaultExpandLevel);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        TreeItem item = getItem(position);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        // The left padding is the base padding plus 20dp per level. At density 2, a level-1 node
        // gets 24 + 40 = 64px.
        view.setPadding(pad + (int) (item.getLevel() * 20 * density), pad, pad, pad);
        // A leaf gets two spaces, so its text lines up with the nodes that carry a sign.
        String sign = item.isLeaf() ? "  " : item.isExpand() ? "- " : "+ ";
        view.setText(sign + item.getDesc());
        view.setTextColor(Color.BLACK);
        // The highlight follows the selected node, not the selected position.
        view.setBackgroundColor(isSelected(item) ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.TRANSPARENT);
        return view;
    }
}
