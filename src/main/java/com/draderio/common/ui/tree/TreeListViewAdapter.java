/*
 * Builds one TreeItem per RegionBean and links each item to the item whose id matches its parent
 * id. It then keeps a visible list of the items whose ancestors are all open, in the order the
 * beans were given. getCount, getItem, getItemId and the row-tap handler all index that visible
 * list. A tap is only passed on to the listener. expandOrCollapse copies the region's expandTree
 * mark onto the item, rebuilds the visible list and notifies the list. Children appear right under
 * their parent only when the input list already has them in that order.
 */
package com.draderio.common.ui.tree;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.draderio.base.widget.tree.RegionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListView adapter over a tree of regions: nodes above defaultExpandLevel (and those marked
 * open) start open. A tap only tells the listener, which marks the region open or closed
 * (RegionBean.setExpandTree); expandOrCollapse then shows that mark. One node is selected.
 */
public abstract class TreeListViewAdapter<T extends RegionBean> extends BaseAdapter {

    public interface OnTreeNodeClickListener {
        void onClick(TreeItem item, int position);
    }

    protected final Context context;
    protected final List<T> beans;
    private final List<TreeItem> items = new ArrayList<>();
    private final Map<TreeItem, T> beanOf = new HashMap<>();
    private List<TreeItem> visible = new ArrayList<>();
    private OnTreeNodeClickListener clickListener;
    private T selectedNode;
    private int selectedPosition;

    public TreeListViewAdapter(ListView listView, Context context, List<T> beans, int defaultExpandLevel)
            throws IllegalAccessException {
        // A null list is rejected before any field is set.
        if (beans == null) {
            throw new IllegalAccessException("no tree nodes");
        }
        this.context = context;
        this.beans = beans;
        Map<Long, TreeItem> byId = new HashMap<>();
        for (T bean : beans) {
            TreeItem item = new TreeItem(bean.get_id(), bean.getpId(), bean.getDesc(), bean.getLevel());
            // With defaultExpandLevel 1, level-0 nodes start open, and deeper ones start open only
            // when marked.
            item.setExpand(bean.getLevel() < defaultExpandLevel || bean.isExpandTree());
            items.add(item);
            beanOf.put(item, bean);
            // When two beans share an id, the later one is kept in byId, so children link to it.
            byId.put(bean.get_id(), item);
        }
        for (TreeItem item : items) {
            TreeItem parent = byId.get(item.getpId());
            // A parent id that matches no bean leaves the item as a root. The self check keeps a
            // node whose parent id equals its own id from becoming its own parent, which would
            // make isVisible loop forever.
            if (parent != null && parent != item) {
                item.parent = parent;
                parent.children.add(item);
            }
        }
        refresh();
        // The visible field is read at tap time, so the handler sees the list from the latest
        // refresh.
        listView.setOnItemClickListener((parent, view, position, id) -> onNodeClick(visible.get(position), position));
    }

    private void refresh() {
        visible = new ArrayList<>();
        for (TreeItem item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
    }

    /** Tells the listeners of a tap on a node. */
    protected void onNodeClick(TreeItem item, int position) {
        if (clickListener != null) {
            clickListener.onClick(item, position);
        }
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        clickListener = listener;
    }

    /** Opens or closes the node at the row as its region is marked, and shows the change. */
    public void expandOrCollapse(int position) {
        // Positions outside the visible list are ignored.
        if (position < 0 || position >= visible.size()) {
            return;
        }
        TreeItem item = visible.get(position);
        // The item is set to match the region's mark, not toggled. If the listener did not change
        // the mark, the tree looks the same.
        item.setExpand(beanOf.get(item).isExpandTree());
        refresh();
        notifyDataSetChanged();
    }

    public T getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(T node) {
        selectedNode = node;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Only stores the position; it neither redraws the list nor affects isSelected.
        selectedPosition = position;
    }

    protected boolean isSelected(TreeItem item) {
        // The check compares the item's region with the selected region by identity.
        return selectedNode != null && beanOf.get(item) == selectedNode;
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public TreeItem getItem(int position) {
        return visible.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the region's id.
        return visible.get(position).getId();
    }
}
