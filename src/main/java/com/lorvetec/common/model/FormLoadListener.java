package com.lorvetec.common.model;

/**
 * Told of each form that could not be loaded: its name, a state value and the reason shown.
 */
public interface FormLoadListener {

    void addPending(String itemLabel, int state, String label);
}
