package com.calvira.dradavo.error;

import android.content.Context;
import android.view.View;

/**
 * Common error handling of the safe listeners and tasks: the action being done is kept with
 * setActionInfo, onError lets a subclass handle an exception itself, and defErrorHandle reports it
 * through CrashReporter.
 */
public abstract class ErrorHandlingBase {
    private String actionInfo = "";

    public void setActionInfo(String actionInfo) {
        this.actionInfo = actionInfo;
    }

    /**
     * Return true when the exception was handled here; false hands it to defErrorHandle.
     */
    public boolean onError(Exception e, Context context, View view) {
        return false;
    }

    public void defErrorHandle(Exception e, Context context, View view) {
        CrashReporter.ErrorRecord record = new CrashReporter.ErrorRecord(2, actionInfo);
        record.setException(e);
        CrashReporter.report(record, context != null || view == null ? context : view.getContext());
    }
}
