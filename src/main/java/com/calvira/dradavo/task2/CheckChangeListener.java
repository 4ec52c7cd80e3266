/*
 * Subclasses put check box work in onCheckedChanged_try; a thrown exception is printed, offered to
 * onError, and reported through defErrorHandle only when onError returns false.
 */
package com.calvira.dradavo.task2;

import android.widget.CompoundButton;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Check box listener whose exceptions are reported instead of crashing the app.
 */
public abstract class CheckChangeListener extends ErrorHandlingBase implements CompoundButton.OnCheckedChangeListener {

    @Deprecated
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            onCheckedChanged_try(buttonView, isChecked);
        } catch (Exception e) {
            e.printStackTrace();
            // The button supplies its own context, so no stored context is needed.
            if (!onError(e, buttonView.getContext(), buttonView)) {
                defErrorHandle(e, buttonView.getContext(), buttonView);
            }
        }
    }

    public abstract void onCheckedChanged_try(CompoundButton buttonView, boolean isChecked) throws Exception;
}
