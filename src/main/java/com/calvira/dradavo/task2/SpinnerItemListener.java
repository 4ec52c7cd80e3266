package com.calvira.dradavo.task2;

import android.widget.AdapterView;

/**
 * Spinner selection listener for screens that only handle a selection: nothing selected is
 * ignored.
 */
public abstract class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
