package com.draderio.mapzone.mzlistview_new.jianchi;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A tally's rows and columns: codes from the lower to the upper bound by step, and the
 * comma-separated categories counted.
 */
public class JianChiSettings implements Serializable {
    private final int lowerBound;
    private final int upperBound;
    private final int step;
    private final String categories;

    public JianChiSettings(int lowerBound, int upperBound, int step, String categories) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.step = step;
        this.categories = categories;
    }

    public boolean isEmpty() {
        return step <= 0 || upperBound < lowerBound || TextUtils.isEmpty(categories);
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public int getStep() {
        return step;
    }

    public String getCategories() {
        return categories;
    }
}
