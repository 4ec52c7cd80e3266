/*
 * Answers whether a cell may be edited; as written it ignores every argument and returns false.
 */
package com.lorvetec.common.formview.view;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

public final class CellEditHelper {
    public static boolean canEdit(MzFormView.CellCallback callback, BaseFormCell cellView, FormCell cell, FormModel formModel) {
        return false;
    }
}
