/*
 * Dialog click work goes into onDialogClick, called by the final onClick inside a try block so an
 * exception reaches onError and then, if unhandled, defErrorHandle.
 */
package com.calvira.dradavo.task2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvira.dradavo.error.ErrorHandlingBase;

/**
 * Dialog button and list listener whose exceptions are reported instead of crashing the app.
 */
public abstract class ClickListener extends ErrorHandlingBase implements DialogInterface.OnClickListener {

    @Deprecated
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            onDialogClick(dialog, which);
        } catch (Exception e) {
            e.printStackTrace();
            // DialogInterface has no context of its own, so one is taken only from a Dialog;
            // otherwise both handlers get a null context and view.
            Context context = dialog instanceof Dialog ? ((Dialog) dialog).getContext() : null;
            if (!onError(e, context, null)) {
                defErrorHandle(e, context, null);
            }
        }
    }

    public abstract void onDialogClick(DialogInterface dialog, int which) throws Exception;
}
