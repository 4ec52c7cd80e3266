package com.lorvetec.common.form.rule;

import android.text.TextUtils;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.panel.rule.NumberItem;

/**
 * The value range of a number cell, written as in the form's "range": "[0,100]", "(0,100]", "[0,)"
 * (a bracket includes its end, a parenthesis leaves it out, an empty end is open).
 */
public class RangeRule extends NumberItem {
    private Double min;
    private Double max;
    private boolean minIncluded;
    private boolean maxIncluded;

    public RangeRule(Double min, boolean minIncluded, Double max, boolean maxIncluded) {
        super(LEVEL_REFUSE);
        this.min = min;
        this.max = max;
        this.minIncluded = minIncluded;
        this.maxIncluded = maxIncluded;
    }

    /**
     * @return the range, or null when the text is empty or not of that form
     */
    public static RangeRule parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        text = text.trim().replace("，", ",");
        if (text.length() < 3 || text.indexOf(',') < 0) {
            return null;
        }
        char open = text.charAt(0);
        char close = text.charAt(text.length() - 1);
        if ((open != '[' && open != '(') || (close != ']' && close != ')')) {
            return null;
        }
        String[] ends = text.substring(1, text.length() - 1).split(",", -1);
        if (ends.length != 2) {
            return null;
        }
        try {
            Double min = ends[0].trim().isEmpty() ? null : Double.valueOf(ends[0].trim());
            Double max = ends[1].trim().isEmpty() ? null : Double.valueOf(ends[1].trim());
            return new RangeRule(min, open == '[', max, close == ']');
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An empty or unfinished value ("-", "") passes; the cell's required rule judges those.
     */
    @Override
    public boolean check(FormCell cell, String value) {
        double v;
        try {
            v = Double.parseDouble(value);
        } catch (Exception e) {
            return true;
        }
        if (min != null && (minIncluded ? v < min : v <= min)) {
            return false;
        }
        return max == null || (maxIncluded ? v <= max : v < max);
    }

    @Override
    public String getMessage() {
        return "数值超出范围：" + this;
    }

    private static String text(Double value) {
        if (value == null) {
            return "";
        }
        return value == Math.rint(value) ? String.valueOf(value.longValue()) : String.valueOf(value);
    }

    @Override
    public String toString() {
        return (minIncluded ? "[" : "(") + text(min) + "," + text(max) + (maxIncluded ? "]" : ")");
    }
}
