/*
 * Gathers the callbacks a form view raises: clicks on elements, menus, items and groups, field and
 * value events, node changes and actions. Every method has a default body, so an implementer
 * overrides only what it needs. Because the interface has no abstract method, it cannot be written
 * as a lambda.
 */
package com.draderio.mapzone.uniform.view;

import android.view.View;

import com.draderio.core.form.action.model.FormAction;
import com.draderio.core.form.element.FormElement;
import com.draderio.core.form.element.FormMenu;
import com.draderio.core.form.model.FormField;
import com.draderio.core.form.model.FormGroup;
import com.draderio.core.form.node.FormNode;
import com.lorvetec.common.model.FormEvent;
import com.lorvetec.common.model.FormItem;

/**
 * Hears what happens in a form view. The screens override the events they use; the others do
 * nothing, and the boolean ones answer false (not handled).
 */
public interface FormViewListener {

    default void onFormViewClick(FormElement formElement, View view) {
    }

    default void onMenuClick(FormMenu formMenu, View view) {
    }

    default void onItemClick(FormItem formItem, View view) {
    }

    default void onGroupClick(FormGroup formGroup, View view) {
    }

    default void onFormEvent(FormEvent formEvent) {
    }

    default boolean onFieldClick(FormField formField) {
        return false;
    }

    default boolean onFieldLongClick(FormField formField) {
        return false;
    }

    /**
     * Pairs with the void onFieldFocused below; both take the same FormField.
     */
    default boolean onFieldFocus(FormField field) {
        return false;
    }

    default void onFieldFocused(FormField field) {
    }

    /**
     * Gets the field and the new value, while onValueChanged below gets a FormItem instead of a
     * field.
     */
    default boolean onValueChanging(FormField formField, String value) {
        return false;
    }

    default void onValueChanged(FormItem formItem, String value) {
    }

    default void onFieldChanged(FormField formField) {
    }

    default void onNodeChanged(FormNode formNode) {
    }

    /**
     * Takes a field and the action name; onFormAction below takes any FormElement with the action,
     * and onFormActionEvent takes a FormAction object.
     */
    default boolean onFormBeforeAction(FormField field, String action) {
        return false;
    }

    default void onFormAction(FormElement formElement, String action) {
    }

    default void onFormActionEvent(FormAction formAction) {
    }
}
