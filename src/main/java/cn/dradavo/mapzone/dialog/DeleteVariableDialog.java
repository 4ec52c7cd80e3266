/*
 * Copies the variable names into an array for a multi-choice list and tracks ticks in a parallel
 * boolean array. On Delete it gathers the ticked names in list order.
 */
package cn.dradavo.mapzone.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.calvira.dradavo.cache.EnvironmentVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the preset values (environment variables) to tick the ones to delete; the names ticked
 * go to the listener.
 */
public class DeleteVariableDialog {

    public interface OnDeleteListener {
        void onDelete(List<String> deleteVariable);
    }

    private final Context context;
    private final List<EnvironmentVariable> variables;
    private OnDeleteListener listener;

    public DeleteVariableDialog(Context context, List<EnvironmentVariable> variables) {
        this.context = context;
        // A null list becomes empty, so the dialog still opens, with no items, and Delete reports
        // an empty list.
        this.variables = variables == null ? new ArrayList<>() : variables;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        final String[] names = new String[variables.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = variables.get(i).getName();
        }
        // All entries start unticked. The multi-choice callback keeps this array in step with the
        // screen, and Delete reads only this array.
        final boolean[] checked = new boolean[names.length];
        new AlertDialog.Builder(context).setTitle("删除预设值")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("删除", (dialog, which) -> {
                    List<String> selected = new ArrayList<>();
                    for (int i = 0; i < names.length; i++) {
                        if (checked[i]) {
                            selected.add(names[i]);
                        }
                    }
                    // The listener is called even when nothing is ticked, with an empty list. If
                    // two variables share a name and both are ticked, that name appears twice.
                    if (listener != null) {
                        listener.onDelete(selected);
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
