/*
 * Defines a named provider of dictionaries for form cells. canHandle tells whether it has the
 * cell's dictionary, and load delivers it through a ResultCallback.
 */
package com.lorvetec.common.dict.source;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.ResultCallback;

/**
 * 字典来源，表示一内字典的来源。
 *
 */
public interface DictSource {
    String getName();

    void setName(String name);

    boolean canHandle(FormCell cell, FormModel form);

    void load(FormCell cell, FormModel form, ResultCallback<DictData> callback);
}
