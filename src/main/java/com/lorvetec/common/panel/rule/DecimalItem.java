package com.lorvetec.common.panel.rule;

import com.lorvetec.common.form.cell.FormCell;

/**
 * Limits the digits after the decimal point; a length of 0 or less sets no limit.
 */
public class DecimalItem extends NumberItem {
    private int maxLength;

    public DecimalItem(int maxLength) {
        super(LEVEL_REFUSE);
        this.maxLength = maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public boolean check(FormCell cell, String value) {
        if (maxLength <= 0 || value == null) {
            return true;
        }
        int point = value.indexOf('.');
        return point < 0 || value.length() - point - 1 <= maxLength;
    }

    @Override
    public String getMessage() {
        return "小数部分最多" + maxLength + "位。";
    }
}
