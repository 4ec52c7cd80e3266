package com.draderio.core.form.element;

/**
 * A menu entry of a form.
 */
public class FormMenu extends FormElement {

    public FormMenu(int kind, String label) {
        super(kind, label);
    }
}
