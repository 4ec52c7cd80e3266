/*
 * Base for providers that load forms, tables and records and save records. Each load or save
 * reports through a callback: a ResultCallback for loads and a TaskCallback for writes. Every
 * provider also serves as the form view's MzFormView.CellCallback. Subclasses supply the data
 * access, the tag-to-form-id mapping, the four capability flags and openForm. The base supplies
 * the edit check, a no-op reset, an empty event hook and a null provider name.
 */
package com.lorvetec.common.f.provider;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.formview.view.BaseFormCell;
import com.lorvetec.common.formview.view.CellEditHelper;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.FieldSource;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.List;

public abstract class AbstractFormProvider implements MzFormView.CellCallback {
    /**
     * Hook that takes a form definition, its model and a dictionary resolver; it does nothing
     * unless a subclass overrides it.
     */
    public void onFormEvent(FormDefinition definition, FormModel model, DictResolver resolver) {

    }

    /**
     * Drops what the provider holds of the project that was open before; nothing by default.
     */
    public void reset() {
    }


    public abstract void loadForm(String formId, String tableKey, ResultCallback<FormModel> callback);

    public abstract void loadTables(String tag, String tableKey, ResultCallback<List<DataClassModel>> callback);


    public abstract void loadRecords(String tag, String tableKey, ResultCallback<List<FieldSource>> callback);


    public abstract boolean checkTable(Context context, DataClassModel table, FormCell cell);

    public abstract boolean addTable(Context context, String tableName, String dataKey, String tag, TaskCallback<Boolean> callback);

    public abstract void saveRecord(String tag, String tableKey, List<FormCell> cells, TaskCallback<String> callback);

    @Override
    public boolean dispatchEvent(BaseFormCell cell, FormCell definition, FormModel data) {
        // Editing permission is left to CellEditHelper.canEdit, which receives this provider with
        // the view cell, its definition and the form data; a subclass changes the outcome only by
        // overriding this method.
        return CellEditHelper.canEdit(this, cell, definition, data);
    }

    public abstract String getFormId(String tag);

    public abstract boolean isReadOnly();

    public abstract boolean isOffline();

    public abstract boolean isSyncEnabled();

    public abstract boolean isMultiSelect();

    public abstract void openForm(FragmentActivity activity, String tag, FormModel data, DictResolver resolver);

    /**
     * No name by default, as the other providers give none.
     */
    @Override
    public String getProviderName() {
        return null;
    }
}
