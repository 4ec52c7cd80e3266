package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

/**
 * Callbacks a cell view uses to create, bind and click cells, and to report value changes and
 * saves.
 */
public interface CellViewListener {

    View createCellView(Context context, ViewGroup parent, FormCell cell);

    void bindCellView(View cellView, FormCell cell, FormModel values);

    boolean onCellClick(BaseFormCell formCell);

    boolean onValueChange(String key, String newValue);

    void onFieldUpdated(String dataKey, String result);

    void onFieldSaved(String dataKey, String newValue);

    boolean isEditable();

    /**
     * Text is being typed into a cell; it is committed later through onFieldUpdated.
     */
    void onInputChanged(String key, String value);

    /**
     * A cell's panel or dialog has closed.
     */
    void onPanelDismissed();
}
