package com.calvira.dradavo.task;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait dialog with a message, closed by dismiss or dismissDialog.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        this(context, "");
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
    }

    /**
     * Closes the dialog if it is showing.
     */
    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
