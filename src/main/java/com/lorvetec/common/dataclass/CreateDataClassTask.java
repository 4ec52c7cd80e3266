/*
 * Completion callback for a create-table request: it ignores the message and result and hands only
 * the error code to a CreateResultRunnable posted on the editor's UI thread.
 */
package com.lorvetec.common.dataclass;

import android.app.Activity;

import com.calvira.dradavo.task2.TaskCallback;

class CreateDataClassTask extends TaskCallback<Boolean> {
    final DataClassEditor editor;
    final String tableId;

    CreateDataClassTask(final DataClassEditor editor, final String tableId) {
        this.editor = editor;
        this.tableId = tableId;
    }

    @Override
    protected void process(int error, String message, Boolean result) throws Exception {
        ((Activity) editor.getContext()).runOnUiThread(
                new CreateResultRunnable(this, error));
    }
}
