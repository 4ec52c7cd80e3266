package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the expandable tree that TreeListAdapter flattens: its name, level, parent, children and
 * whether its children are shown. A node made with a parent is added to that parent's children.
 */
public class TreeNode {
    private final TreeNode parent;
    private final int level;
    private final String name;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean expanded;

    public TreeNode(TreeNode parent, int level, String name) {
        this.parent = parent;
        this.level = level;
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public TreeNode getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }
}
