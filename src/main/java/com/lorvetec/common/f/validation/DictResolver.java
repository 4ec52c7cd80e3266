/*
 * Resolves a form cell's dictionary against the form's values and delivers it through a
 * ResultCallback; it also fetches a DictSource by code and registers one.
 */
package com.lorvetec.common.f.validation;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.source.DictSource;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

public interface DictResolver {

    boolean resolveParentValue(FormCell cell, FormModel formModel, ResultCallback<DictData> callback);

    DictSource

    getCodeTable(String code);

    boolean registerCodeTable(DictSource dictSource);


}
