/*
 * Subclasses handle a selection in onItemSelected_try; the final onItemSelected catches its
 * exceptions and passes them to onError, then to defErrorHandle when not handled.
 */
package com.calvira.dradavo.task2;

import android.view.View;
import android.widget.AdapterView;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Selection listener whose exceptions are reported instead of crashing the app.
 */
public abstract class ItemSelectedListener extends ErrorHandlingBase implements AdapterView.OnItemSelectedListener {

    @Deprecated
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            onItemSelected_try(parent, view, position, id);
        } catch (Exception e) {
            e.printStackTrace();
            // The context comes from the parent, not the view, so reporting still has one if the
            // selected view is null.
            if (!onError(e, parent.getContext(), view)) {
                defErrorHandle(e, parent.getContext(), view);
            }
        }
    }

    /**
     * Clearing the selection does nothing; an override here has no exception guard.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public abstract void onItemSelected_try(AdapterView<?> parent, View view, int position, long id) throws Exception;
}
