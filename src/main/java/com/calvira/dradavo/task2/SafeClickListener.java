/*
 * Subclasses write click work in onClick_try; the final onClick catches its exceptions and tries
 * onError before defErrorHandle.
 */
package com.calvira.dradavo.task2;

import android.view.View;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Click listener whose exceptions are reported instead of crashing the app.
 */
public abstract class SafeClickListener extends ErrorHandlingBase implements View.OnClickListener {

    @Deprecated
    @Override
    public final void onClick(View v) {
        try {
            onClick_try(v);
        } catch (Exception e) {
            e.printStackTrace();
            // The clicked view supplies the context for the report.
            if (!onError(e, v.getContext(), v)) {
                defErrorHandle(e, v.getContext(), v);
            }
        }
    }

    public abstract void onClick_try(View v) throws Exception;
}
