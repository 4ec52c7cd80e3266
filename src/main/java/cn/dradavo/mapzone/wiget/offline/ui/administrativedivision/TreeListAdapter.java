/*
 * Presents a TreeNode tree as a flat ListView. rootItems holds the top-level nodes, and
 * visibleItems is their depth-first flattening along expanded branches, keeping only nodes at or
 * above minLevel. getView wraps each subclass-built item in a FrameLayout, stores the row position
 * in a keyed tag and indents the row by level. Tapping a row toggles a non-leaf node's expansion
 * unless the interceptor consumes the tap, then rebuilds the flattening and notifies the list.
 * setItems does not notify, so callers must call notifyDataSetChanged or refresh afterwards.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeListAdapter extends BaseAdapter {
    protected ArrayList<TreeNode> rootItems;
    protected ArrayList<TreeNode> visibleItems;
    // 层级缩进宽度，单位：dp
    private int indentWidth = 16;
    // 自定义的点击拦截。不拦截则返回false
    private ItemInterceptor itemInterceptor;
    // 最小展示的层级
    private int minLevel = 2;
    // item上用于存放索引的tag的id
    private int tagKey = R.string.tag_key_item_position;
    protected Context context;

    public TreeListAdapter(Context context) {
        rootItems = new ArrayList<>();
        visibleItems = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an id changes whenever expansion shifts the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(
                    R.layout.item_tree_list_layout, parent, false);
            convertView = layout;
            // createItemView runs only for new rows, so the position passed to it is just the
            // first one that row shows; bindItemView fills the row for each position.
            layout.addView(createItemView(position, layout));
            layout.setOnClickListener(clickListener);
        }
        FrameLayout layout = (FrameLayout) convertView;
        // Rewritten on every bind, because recycled rows move to new positions and the click
        // listener reads this tag.
        layout.setTag(tagKey, position);
        View itemView = layout.getChildAt(0);

        TreeNode node = getItem(position);
        bindItemView(position, node, itemView);

        layout.setPadding(indentOf(node), 0, 0, 0);

        return convertView;
    }

    // 单位dp
    private int dpToPx(int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    // 设置根节点，不会刷新界面
    public void setItems(ArrayList<TreeNode> items) {
        rootItems = items;
        visibleItems = flattenVisible(rootItems);
    }

    public ArrayList<TreeNode> getItems() {
        return rootItems;
    }

    public void setItemInterceptor(ItemInterceptor interceptor) {
        this.itemInterceptor = interceptor;
    }

    // 刷新界面
    public void refresh() {
        visibleItems = flattenVisible(rootItems);
        notifyDataSetChanged();
    }

    /**
     * Recurses into every expanded node, even one hidden by minLevel; a collapsed node hides all
     * its descendants. For example, an expanded level-1 root with level-2 children yields only the
     * children. Null input gives an empty list.
     */
    private ArrayList<TreeNode> flattenVisible(List<TreeNode> items) {
        ArrayList<TreeNode> list = new ArrayList<>();
        if (items == null) {
            return list;
        }
        for (TreeNode node : items) {
            if (node.getLevel() >= minLevel) {
                list.add(node);
            }
            if (node.isExpanded()) {
                list.addAll(flattenVisible(node.getChildren()));
            }
        }
        return list;
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int position = (int) (v.getTag(tagKey));
            TreeNode node = getItem(position);
            // An interceptor that returns true stops the default toggle; a leaf node is never
            // toggled.
            if (itemInterceptor != null && itemInterceptor.intercept(position, node)) {
                return;
            }
            if (!node.isLeaf()) {
                node.setExpanded(!node.isExpanded());
                refresh();
            }
        }
    };

    // 缩进
    private int indentOf(TreeNode node) {
        // Example: level 4 with minLevel 2 gives (4 - 2) * 16 = 32dp, which is 96px at density 3.
        // Rows below minLevel would get a negative indent, but flattenVisible never shows them.
        return dpToPx((node.getLevel() - minLevel) * indentWidth);
    }

    public void setMinLevel(int level) {
        // Takes effect on the next flattening, through setItems or refresh.
        this.minLevel = level;
    }

    protected abstract View createItemView(int position, ViewGroup parent);

    protected abstract void bindItemView(int position, TreeNode node, View view);

    public interface ItemInterceptor {
        boolean intercept(int position, TreeNode node);
    }
}
