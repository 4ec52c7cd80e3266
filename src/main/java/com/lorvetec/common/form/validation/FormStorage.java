package com.lorvetec.common.form.validation;

import com.lorvetec.common.f.callback.FormLoader;

/**
 * A screen that loads a form's record itself; the same contract as FormLoader.
 */
public interface FormStorage extends FormLoader {
}
