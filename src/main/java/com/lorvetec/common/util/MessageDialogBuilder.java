/*
 * Thin wrapper over AlertDialog.Builder. The type picks the title once, at construction. Each
 * setter passes its values straight to the builder, and create builds a dialog from whatever was
 * set so far.
 */
package com.lorvetec.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the form's message dialogs. Type 0 asks (two buttons), type 1 informs (one button).
 */
public class MessageDialogBuilder {
    private final AlertDialog.Builder builder;
    private final int type;

    public MessageDialogBuilder(Context context, String style, int type) {
        this.builder = new AlertDialog.Builder(context);
        this.type = type;
        // Type 0 gets one title and every other type, not only 1, gets the other.
        builder.setTitle(type == 0 ? "提示" : "错误");
    }

    public void setMessageText(String message) {
        builder.setMessage(message);
    }

    public void setNegativeButtonText(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public void setPositiveButtonText(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    /**
     * This sets the same positive button as setPositiveButtonText, so when both are called only
     * the last call's text and listener remain.
     */
    public void setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public AlertDialog create() {
        return builder.create();
    }
}
