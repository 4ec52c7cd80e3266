/*
 * Deprecated base for FormDelegate implementations; it adds attachListener and answers the edit
 * check by passing this provider to CellEditHelper.canEdit.
 */
package com.lorvetec.common.f.provider;

import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.formview.view.BaseFormCell;
import com.lorvetec.common.formview.view.CellEditHelper;

@Deprecated
public abstract class LegacyFormProvider implements FormDelegate {

    public abstract void attachListener(String column, DictResolver resolver);

    @Override
    public boolean dispatchEvent(BaseFormCell cell, FormCell definition, FormModel data) {
        return CellEditHelper.canEdit(this, cell, definition, data);
    }
}
