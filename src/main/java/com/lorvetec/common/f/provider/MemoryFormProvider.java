/*
 * Keeps tables and saved records in two in-memory lists. Every callback fires before the called
 * method returns. The load methods hand back the live lists, so a caller holding one sees later
 * additions and the clearing done by reset. Each form loads as a new MapFormModel, and every tag
 * maps to one fixed form id. The view and host callbacks do nothing, and all capability flags are
 * false.
 */
package com.lorvetec.common.f.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.MapFormModel;
import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.FieldSource;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MemoryFormProvider extends AbstractFormProvider {
    private List<DataClassModel> tables = new ArrayList<>();
    private List<FieldSource> records = new ArrayList<>();

    @Override
    public void loadForm(String formId, String formName, ResultCallback<FormModel> callback) {
        callback.onSuccess(new MapFormModel());
    }

    @Override
    public void loadTables(String formId, String formName, ResultCallback<List<DataClassModel>> callback) {
        // The field itself is passed, not a copy, so changes the receiver makes alter this
        // provider's state.
        callback.onSuccess(tables);
    }

    @Override
    public void loadRecords(String formId, String tableKey, ResultCallback<List<FieldSource>> callback) {
        callback.onSuccess(records);
    }

    @Override
    public boolean checkTable(Context context, DataClassModel table, FormCell cell) {
        return false;
    }

    @Override
    public boolean addTable(Context context, String name, String formId, String formName, TaskCallback<Boolean> callback) {
        // There is no duplicate check, so adding the same name twice gives two entries.
        DataClassModel temp = new DataClassModel(name, formId, "", formName);
        tables.add(temp);
        // Called synchronously with 0, an empty string and true, before this method returns true.
        callback.execute(0, "", true);
        return true;
    }

    @Override
    public void saveRecord(String formId, String formName, List<FormCell> cells, TaskCallback<String> callback) {
        // Each call gets a fresh random id, so every save appends a new record; records are never
        // updated.
        String recordId = UUID.randomUUID().toString();
        FieldSource fieldSource = new FieldSource(recordId, formId, "", formName, 0);
        fieldSource.setFields(cells);
        records.add(fieldSource);
        // The callback receives an empty string rather than recordId.
        callback.execute(0, "", "");
    }

    @Override
    public View createFieldView(Context context, ViewGroup parent, FormCell cell) {
        return null;
    }

    @Override
    public void bindFieldView(View widget, FormCell cell, FormModel form) {

    }

    @Override
    public void openForm(FragmentActivity activity, String tag, FormModel data, DictResolver resolver) {

    }

    @Override
    public void bindHost(FormHost host, FormModel formModel) {

    }

    @Override
    public void applyHostValue(FormHost host, String tag, String value) {

    }

    @Override
    public boolean validateHost(FormHost host, String entity, String key) {
        return false;
    }

    @Override
    public String getFormId(String formId) {
        // The same constant is returned for every argument.
        return "8420D5B1-4674-475B-909D-D88F7CB9B84A";
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public boolean isSyncEnabled() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void reset() {
        // Both lists are cleared in place, so lists already handed out by loadTables and
        // loadRecords become empty too.
        tables.clear();
        records.clear();
    }

    @Override
    public String getProviderName() {
        return null;
    }
}
