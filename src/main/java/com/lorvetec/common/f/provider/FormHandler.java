/*
 * Abstract hooks that turn a chosen DictEntry into a string for a SingleSelectCell, check a
 * key–value pair, and apply such a pair to a FormModel.
 */
package com.lorvetec.common.f.provider;

import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.SingleSelectCell;

public abstract class FormHandler {
    public abstract String resolveValue(SingleSelectCell cell, DictEntry entry);

    public abstract boolean validate(String key, String value);

    public abstract void applyValue(FormModel host, String key, String value);
}
