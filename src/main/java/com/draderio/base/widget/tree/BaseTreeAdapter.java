package com.draderio.base.widget.tree;

import android.content.Context;
import android.widget.ListView;

import com.draderio.common.ui.tree.TreeItem;
import com.draderio.common.ui.tree.TreeListViewAdapter;

import java.util.List;

/**
 * The tree adapter under the names the download screens use: an item listener and the tapped row.
 */
public abstract class BaseTreeAdapter<T extends RegionBean> extends TreeListViewAdapter<T> {

    public interface TreeItemListener {
        void onItemClick(TreeItem item, int position);
    }

    private TreeItemListener itemListener;

    public BaseTreeAdapter(ListView listView, Context context, List<T> beans, int defaultExpandLevel)
            throws IllegalAccessException {
        super(listView, context, beans, defaultExpandLevel);
    }

    @Override
    protected void onNodeClick(TreeItem item, int position) {
        super.onNodeClick(item, position);
        if (itemListener != null) {
            itemListener.onItemClick(item, position);
        }
    }

    public void setTreeItemListener(TreeItemListener listener) {
        itemListener = listener;
    }

    public void setClickedPosition(int position) {
        setSelectedPosition(position);
    }

    /** Selects the row and shows its node open or closed as marked. */
    public void setCurrentPosition(int position) {
        setSelectedPosition(position);
        expandOrCollapse(position);
    }

    public int getCurrentPosition() {
        return getSelectedPosition();
    }
}
