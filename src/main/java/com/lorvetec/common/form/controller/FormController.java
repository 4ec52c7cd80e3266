package com.lorvetec.common.form.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.formview.view.BaseFormCell;
import com.lorvetec.common.formview.view.CellViewListener;
import com.lorvetec.common.formview.view.MzFormView;

/**
 * Drives a form view: loads its record, hands the cells' edits to the record and to the form's
 * listener, and tells whether edits are unsaved or required fields are empty.
 */
public class FormController implements CellViewListener {
    private final Context context;
    private final FormHost host;
    private MzFormView.CellCallback formListener;
    private FormLoader loader;
    private FormModel model;
    private BaseFormCell currentCell;
    private boolean unsaved;

    public FormController(Context context, FormHost host) {
        this.context = context;
        this.host = host;
    }

    public void setFormListener(MzFormView.CellCallback formListener) {
        this.formListener = formListener;
    }

    public BaseFormCell getCurrentCell() {
        return currentCell;
    }

    /**
     * Shows the record in the form.
     */
    public void setModel(FormModel model) {
        host.setForm2(model);
    }

    public FormModel getModel() {
        return model;
    }

    /**
     * The record the form now shows; nothing of it is unsaved yet.
     */
    public void updateModel(FormModel model) {
        this.model = model;
        this.unsaved = false;
        if (formListener != null) {
            formListener.bindHost(host, model);
        }
    }

    public void load(FormLoader loader) {
        this.loader = loader;
    }

    /**
     * Loads the record through the loader and shows it; a failure is shown as a message.
     */
    public void loadCells() {
        if (loader == null) {
            return;
        }
        loader.load(new ResultCallback<FormModel>() {
            @Override
            public void onSuccess(FormModel result) {
                host.setForm2(result);
            }

            @Override
            public void onError(String message) {
                host.showMessage(message);
            }
        });
    }

    /**
     * Drops unsaved edits by loading the record again.
     */
    public void reset() {
        currentCell = null;
        if (unsaved) {
            loadCells();
        }
        unsaved = false;
    }

    public void setupForm() {
        currentCell = null;
    }

    public boolean hasUnsavedChanges() {
        return unsaved;
    }

    /**
     * @return false, with a message naming the first one, when a required field is empty
     */
    public boolean validate() {
        FormTab form = host.getForm();
        if (form == null || form.getWidgets() == null) {
            return true;
        }
        for (FormCell cell : form.getWidgets()) {
            if (cell.isStateOne() && (model == null || TextUtils.isEmpty(model.getValue(cell.getDataKey())))) {
                host.showMessage("必填项【" + cell.getTitle() + "】未填写，请先填写！");
                return false;
            }
        }
        return true;
    }

    @Override
    public View createCellView(Context context, ViewGroup parent, FormCell cell) {
        return formListener == null ? null : formListener.createFieldView(context, parent, cell);
    }

    @Override
    public void bindCellView(View cellView, FormCell cell, FormModel values) {
        if (formListener != null) {
            formListener.bindFieldView(cellView, cell, values);
        }
    }

    @Override
    public boolean onCellClick(BaseFormCell formCell) {
        currentCell = formCell;
        return formListener != null && formListener.dispatchEvent(formCell, formCell.getCell(), model);
    }

    @Override
    public boolean onValueChange(String key, String newValue) {
        return formListener != null && formListener.validateHost(host, key, newValue);
    }

    /**
     * Writes the value to the record, saves it unless the form saves on submit, tells the listener,
     * and redraws the cells that follow it.
     */
    @Override
    public void onFieldUpdated(String dataKey, String result) {
        if (model == null || TextUtils.isEmpty(dataKey)) {
            return;
        }
        model.setValue(dataKey, result);
        unsaved = true;
        FormTab form = host.getForm();
        if (form != null && !form.isSubmitSave() && model.save()) {
            unsaved = false;
        }
        if (formListener != null) {
            formListener.applyHostValue(host, dataKey, result);
        }
        host.refresh();
    }

    /**
     * Writes the value and saves the record.
     */
    @Override
    public void onFieldSaved(String dataKey, String newValue) {
        if (model == null || TextUtils.isEmpty(dataKey)) {
            return;
        }
        model.setValue(dataKey, newValue);
        if (model.save()) {
            unsaved = false;
        }
    }

    @Override
    public boolean isEditable() {
        FormTab form = host.getForm();
        return form != null && !form.isEditable();
    }

    @Override
    public void onInputChanged(String key, String value) {
        unsaved = true;
    }

    @Override
    public void onPanelDismissed() {
        currentCell = null;
    }
}
