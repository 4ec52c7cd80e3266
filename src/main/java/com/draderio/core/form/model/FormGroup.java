package com.draderio.core.form.model;

import com.draderio.core.form.element.FormElement;

/**
 * A titled group of fields in a form.
 */
public class FormGroup extends FormElement {

    public FormGroup(int kind, String label) {
        super(kind, label);
    }
}
