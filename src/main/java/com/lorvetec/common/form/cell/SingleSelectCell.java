/*
 * Single-selection cell that remembers the chosen dictionary entry and a counter; the constructor
 * fixes the type and dictionary key, and the value getters return empty strings until an entry is
 * set.
 */
package com.lorvetec.common.form.cell;

import com.lorvetec.common.dict.DictEntry;

public class SingleSelectCell extends FormCell {

    private DictEntry valueSource;
    private int counter;

    public SingleSelectCell(String title, String dataKey, String dictKey) {
        super(FormCell.TYPE_SINGLE_SELECTION, title, dataKey);
        setDictionaryKey(dictKey);
        counter = 0;
    }

    /**
     * Increments first, so the first call after construction returns 1.
     */
    public int nextCounter() {
        return ++counter;
    }

    public String getValueCode() {
        return valueSource == null ? "" : valueSource.getCode();
    }

    public String getValueText() {
        return valueSource == null ? "" : valueSource.toString();
    }

    public DictEntry getValueSource() {
        return valueSource;
    }

    public boolean isValueEmpty() {
        return valueSource == null;
    }

    public void setValueSource(DictEntry valueSource) {
        this.valueSource = valueSource;
    }

    public void setCounter(int value) {
        counter = value;
    }
}
