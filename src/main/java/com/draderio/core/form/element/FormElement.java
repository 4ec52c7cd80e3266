package com.draderio.core.form.element;

import com.lorvetec.common.model.FormItem;

/**
 * One element of a form: a field, a menu or a group. The form view hands it to its listener.
 */
public class FormElement extends FormItem {

    public FormElement(int kind, String label) {
        super(kind, label);
    }
}
