/*
 * Applies a create-table outcome on the UI thread: code 0 stores the new table id in the record
 * and reloads the class list; anything else shows a failure message.
 */
package com.lorvetec.common.dataclass;

import com.calvira.dradavo.view.DialogHelper;

class CreateResultRunnable implements Runnable {
    final CreateDataClassTask task;
    final int error;

    CreateResultRunnable(final CreateDataClassTask task, final int error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        if (error == 0) {
            // 记录关联的数据分类ID
            task.editor.dataBean.setValue(DataClassEditor.dataClassKey, task.tableId);
            // The reload finds the id just stored under dataClassKey and selects that class, which
            // rebuilds the form.
            task.editor.loadDataClasses();
        } else {
            DialogHelper.showMessage(task.editor.getContext(), "新建数据分类失败。");
        }
    }
}
