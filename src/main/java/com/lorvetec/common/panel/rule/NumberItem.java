package com.lorvetec.common.panel.rule;

import com.lorvetec.common.form.cell.FormCell;

/**
 * A check of the number panel's input. The level tells what a failed check allows: 0 warns and
 * saves, 1 asks before saving, 2 refuses the value.
 */
public abstract class NumberItem {
    public static final int LEVEL_WARN = 0;
    public static final int LEVEL_ASK = 1;
    public static final int LEVEL_REFUSE = 2;

    private int level;

    protected NumberItem(int level) {
        this.level = level;
    }

    /**
     * @return true when the value passes; an empty value or an unfinished one ("-", "1.") is
     * judged by what it holds so far
     */
    public abstract boolean check(FormCell cell, String value);

    public abstract String getMessage();

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
