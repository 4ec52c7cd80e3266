package com.draderio.core.form.node;

/**
 * A node of a form's tree whose change the form view reports.
 */
public class FormNode {
}
