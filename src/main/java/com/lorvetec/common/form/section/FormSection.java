package com.lorvetec.common.form.section;

/**
 * A named group of a form's fields, as the form definition lists them.
 */
public class FormSection {
    private String name;

    public FormSection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
