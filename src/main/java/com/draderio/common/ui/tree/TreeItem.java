package com.draderio.common.ui.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a tree list: one node with its parent, children and open state.
 */
public class TreeItem {

    private final long id;
    private final long pId;
    private final String desc;
    private final int level;
    private boolean expand;
    TreeItem parent;
    final List<TreeItem> children = new ArrayList<>();

    public TreeItem(long id, long pId, String desc, int level) {
        this.id = id;
        this.pId = pId;
        this.desc = desc;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public long getpId() {
        return pId;
    }

    public String getDesc() {
        return desc;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Shown when every node above it is open. */
    boolean isVisible() {
        for (TreeItem p = parent; p != null; p = p.parent) {
            if (!p.expand) {
                return false;
            }
        }
        return true;
    }
}
