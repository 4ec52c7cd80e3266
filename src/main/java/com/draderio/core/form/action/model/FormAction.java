package com.draderio.core.form.action.model;

/**
 * An action event that a form raises for its listener.
 */
public class FormAction {
}
