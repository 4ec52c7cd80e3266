/*
 * Shows a list dialog of field templates. show asks the DynamicCellListener to load the
 * FieldSource list asynchronously; on success it builds an AlertDialog with one row per template
 * name, and on error it toasts the message. Tapping a row passes that template to the pick
 * listener with a callback that toasts the message for any non-zero status.
 */
package com.lorvetec.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calvira.dradavo.task2.TaskCallback;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.model.FieldSource;

import java.util.List;

/**
 * Lists the field templates the form's listener loads; the one tapped is handed on to have its
 * fields merged.
 */
public class FieldPickerDialog {

    public interface OnFieldPickListener {
        void onFieldPicked(FieldSource src, TaskCallback<String> callback);
    }

    private final Context context;
    private final DynamicCellListener source;
    private OnFieldPickListener listener;
    /**
     * Null until a load has succeeded and the list was shown; each later successful load replaces
     * it with a new dialog.
     */
    private AlertDialog dialog;

    public FieldPickerDialog(Context context, DynamicCellListener source) {
        this.context = context;
        this.source = source;
    }

    public void setOnFieldPickListener(OnFieldPickListener listener) {
        this.listener = listener;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Loads the templates, then shows them.
     */
    public void show() {
        source.loadFieldSources(context, new ResultCallback<List<FieldSource>>() {
            @Override
            public void onSuccess(List<FieldSource> templates) {
                // The dialog is built only after the templates arrive, so a failed load shows no
                // dialog at all.
                showTemplates(templates);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showTemplates(final List<FieldSource> templates) {
        // Row i of the list is template i, so the index passed to onClick picks the matching entry
        // from templates.
        String[] names = new String[templates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = templates.get(i).getTemplateName();
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle("选择字段模板")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With no listener set, a tap just closes the dialog and nothing is
                        // merged.
                        if (listener != null) {
                            listener.onFieldPicked(templates.get(which), new TaskCallback<String>() {
                                @Override
                                protected void process(int status, String msg, String data) {
                                    // Status 0 counts as success and shows nothing; any other
                                    // status shows msg.
                                    if (status != 0) {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
    }
}
