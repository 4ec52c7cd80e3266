/*
 * Subclasses handle a radio group change in onCheckedChanged_try while the final onCheckedChanged
 * catches what it throws.
 */
package com.calvira.dradavo.task2;

import android.widget.RadioGroup;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Radio group listener whose exceptions are reported instead of crashing the app.
 */
public abstract class CheckedChangeListener extends ErrorHandlingBase implements RadioGroup.OnCheckedChangeListener {

    @Deprecated
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        try {
            onCheckedChanged_try(group, checkedId);
        } catch (Exception e) {
            e.printStackTrace();
            // The group supplies both context and view; defErrorHandle runs only if the subclass's
            // onError returns false.
            if (!onError(e, group.getContext(), group)) {
                defErrorHandle(e, group.getContext(), group);
            }
        }
    }

    public abstract void onCheckedChanged_try(RadioGroup group, int checkedId) throws Exception;
}
