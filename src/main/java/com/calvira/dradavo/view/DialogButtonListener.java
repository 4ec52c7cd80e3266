package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.calvira.R;
import com.calvira.dradavo.task2.ClickListener;

/**
 * Handles the buttons of a DialogBuilder dialog. A SafeClickListener gets the pressed button and
 * the dialog and closes the dialog itself, as every caller's does (keepOpen false closes it first).
 * A ClickListener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE after the dialog is closed.
 * With no listener a press only closes the dialog.
 */
public class DialogButtonListener implements View.OnClickListener {
    private final DialogHelper.SafeClickListener safeListener;
    private final ClickListener clickListener;
    private final AlertDialog dialog;
    private final boolean keepOpen;

    public DialogButtonListener(DialogHelper.SafeClickListener listener, AlertDialog dialog, boolean keepOpen) {
        this.safeListener = listener;
        this.clickListener = null;
        this.dialog = dialog;
        this.keepOpen = keepOpen;
    }

    public DialogButtonListener(DialogHelper.SafeClickListener listener, AlertDialog dialog) {
        this(listener, dialog, true);
    }

    public DialogButtonListener(ClickListener listener, AlertDialog dialog) {
        this.safeListener = null;
        this.clickListener = listener;
        this.dialog = dialog;
        this.keepOpen = false;
    }

    public DialogButtonListener(AlertDialog dialog) {
        this((ClickListener) null, dialog);
    }

    @Override
    public void onClick(View v) {
        if (!keepOpen || safeListener == null) {
            dialog.dismiss();
        }
        try {
            if (safeListener != null) {
                safeListener.onClickListener(v, dialog);
            } else if (clickListener != null) {
                clickListener.onClick(dialog, v.getId() == R.id.dialog_sure
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
