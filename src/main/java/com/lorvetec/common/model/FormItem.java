package com.lorvetec.common.model;

/**
 * A form's menu action: the menu item's kind and its label.
 */
public class FormItem {
    private int kind;
    private String label;

    public FormItem(int kind, String label) {
        this.kind = kind;
        this.label = label;
    }

    public int getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }
}
