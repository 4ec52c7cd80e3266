/*
 * Single-method interface whose implementer is handed a TaskCallback for lists of BitmapProvider.
 */
package com.lorvetec.common.f.validation;

import com.lorvetec.common.form.cell.BitmapProvider;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.List;

public interface CodeListCallback {
    void onListLoaded(TaskCallback<List<BitmapProvider>> callback);

}
