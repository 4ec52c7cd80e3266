/*
 * Subclasses put item click work in onItemClick_try; the final onItemClick catches its exceptions
 * and routes them to onError, then to defErrorHandle if onError returns false.
 */
package com.calvira.dradavo.task2;

import android.view.View;
import android.widget.AdapterView;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * List item click listener whose exceptions are reported instead of crashing the app.
 */
public abstract class ItemClickListener extends ErrorHandlingBase implements AdapterView.OnItemClickListener {

    @Deprecated
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            onItemClick_try(parent, view, position, id);
        } catch (Exception e) {
            e.printStackTrace();
            // The clicked item's view supplies the context and is passed on as the error's view.
            if (!onError(e, view.getContext(), view)) {
                defErrorHandle(e, view.getContext(), view);
            }
        }
    }

    public abstract void onItemClick_try(AdapterView<?> parent, View view, int position, long id) throws Exception;
}
