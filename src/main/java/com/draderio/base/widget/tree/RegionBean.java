package com.draderio.base.widget.tree;

/**
 * A region of the download scope tree: its id and parent id, its code (name), the text shown
 * (desc), its depth, whether it is open and whether its children were fetched.
 */
public class RegionBean {

    private final long _id;
    private final long pId;
    private final String name;
    private final String desc;
    private final int level;
    private boolean expandTree;
    private boolean getChild;

    public RegionBean(long id, long pId, String name, String desc, int level) {
        this._id = id;
        this.pId = pId;
        this.name = name;
        this.desc = desc;
        this.level = level;
    }

    public long get_id() {
        return _id;
    }

    public long getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpandTree() {
        return expandTree;
    }

    public void setExpandTree(boolean expandTree) {
        this.expandTree = expandTree;
    }

    public boolean isGetChild() {
        return getChild;
    }

    public void setGetChild(boolean getChild) {
        this.getChild = getChild;
    }
}
