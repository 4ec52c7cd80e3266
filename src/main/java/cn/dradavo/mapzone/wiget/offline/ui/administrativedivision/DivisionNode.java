package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

/**
 * An administrative division in the division tree: its name at its level (province, city,
 * county ...), under the division that holds it.
 */
public class DivisionNode extends TreeNode {
    public DivisionNode(DivisionNode parent, int level, String name) {
        super(parent, level, name);
    }

    @Override
    public DivisionNode getParent() {
        return (DivisionNode) super.getParent();
    }
}
