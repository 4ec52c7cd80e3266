package cn.dradavo.mapzone.bean;

import cn.dradavo.mapzone.wiget.ToolbarItem;

/** A toolbox entry: its icon, name and whether it acts as a button or as a tab (ToolbarItem's modes). */
public class ShortcutToolBoxBean extends ToolbarItem {

    public ShortcutToolBoxBean(int img, String name, int mode) {
        super(img, name);
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
