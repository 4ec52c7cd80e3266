package com.lorvetec.common.table.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The tally setting: diameter classes from min to max by spacing, and the species codes counted.
 */
public class JcSetting {
    private int minJj;
    private int maxJj;
    private int spacing;
    private List<String> values = new ArrayList<>();

    public JcSetting() {
    }

    public JcSetting(int minJj, int maxJj, int spacing, List<String> values) {
        this.minJj = minJj;
        this.maxJj = maxJj;
        this.spacing = spacing;
        this.values = values;
    }

    public boolean isEmpty() {
        return spacing <= 0 || maxJj < minJj || values.isEmpty();
    }

    /**
     * The classes as text: 6 to 12 by 2 gives 6, 8, 10, 12.
     */
    public List<String> getIndexValues() {
        List<String> back = new ArrayList<>();
        for (int v = minJj; spacing > 0 && v <= maxJj; v += spacing) {
            back.add(Integer.toString(v));
        }
        return back;
    }

    public List<String> getValues() {
        return values;
    }

    public int getMinJj() {
        return minJj;
    }

    public int getMaxJj() {
        return maxJj;
    }

    public int getSpacing() {
        return spacing;
    }

    /**
     * The codes joined by commas.
     */
    public String getCodes() {
        return TextUtils.join(",", values);
    }
}
