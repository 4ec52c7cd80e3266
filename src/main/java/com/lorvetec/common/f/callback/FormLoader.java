/*
 * Loads a FormModel and delivers it, or an error, through a ResultCallback.
 */
package com.lorvetec.common.f.callback;

import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormModel;

public interface FormLoader {
    void load(ResultCallback<FormModel> callback);

}
