/*
 * Counts the characters of a number's whole part and refuses the value when there are more than
 * the limit.
 */
package com.lorvetec.common.panel.rule;

import com.lorvetec.common.form.cell.FormCell;

/**
 * Limits the digits before the decimal point; a length of 0 or less sets no limit.
 */
public class IntegerItem extends NumberItem {
    private int maxLength;

    public IntegerItem(int maxLength) {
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
        // One leading minus sign is not counted, so with a limit of 3, "-123.45" passes while
        // "1234" fails.
        String digits = value.startsWith("-") ? value.substring(1) : value;
        int point = digits.indexOf('.');
        // Unfinished input such as "-" or ".5" has an empty whole part and passes.
        String integer = point < 0 ? digits : digits.substring(0, point);
        return integer.length() <= maxLength;
    }

    @Override
    public String getMessage() {
        return "整数部分最多" + maxLength + "位。";
    }
}
