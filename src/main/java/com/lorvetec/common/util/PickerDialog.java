/*
 * Wraps one EditText in an alert dialog that is built on the first showAt and reused afterwards.
 * bindCell stores the listener and copies the cell's hint and length limit onto the input. showAt
 * refills the input and shows the dialog, and confirming passes the typed text to the listener.
 */
package com.lorvetec.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorvetec.common.form.cell.FormCell;

/**
 * Edits a text cell's value in a dialog with one input line; confirming hands the text on.
 */
public class PickerDialog {

    public interface OnPickListener {
        void onPick(String value, String displayText);
    }

    private final Context context;
    private final int style;
    private final String title;
    private final EditText input;
    private AlertDialog dialog;
    private OnPickListener listener;

    public PickerDialog(Context context, int style, String text, String title) {
        this.context = context;
        this.style = style;
        this.title = title;
        this.input = new EditText(context);
        input.setText(text);
    }

    /**
     * Takes the cell's hint and length limit.
     */
    public void bindCell(FormCell cell, OnPickListener listener) {
        this.listener = listener;
        if (cell != null) {
            input.setHint(cell.getHint());
            if (cell.getMaxLen() > 0) {
                // A limit of 0 or less leaves the input's filters unchanged. With max_len 20,
                // typing stops at 20 characters.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cell.getMaxLen())});
            }
        }
    }

    public void showAt(View anchor, int gravity, int x, int y, String text) {
        input.setText(text == null ? "" : text);
        // The dialog is built once and reused. Its click handler reads the listener field at click
        // time, so a later bindCell still takes effect.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Both arguments carry the same text: an empty input gives "" for
                            // each.
                            String value = input.getText().toString();
                            if (listener != null) {
                                listener.onPick(value, TextUtils.isEmpty(value) ? "" : value);
                            }
                        }
                    })
                    .create();
        }
        // The gravity is applied only when the dialog has a window to position.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(gravity);
        }
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
