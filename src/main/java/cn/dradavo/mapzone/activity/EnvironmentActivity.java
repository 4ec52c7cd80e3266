/*
 * Edits the app's preset values (environment variables) as a form and lets the user add or delete
 * them. The values come from the store returned by AppSettings.getSpatialReference, wrapped in
 * EnvironmentVariables. That wrapper is a FormModel whose reads, writes and save go straight to
 * the store. Each resume rebuilds the wrapper, builds one form cell per variable, sets that layout
 * on the form view and then hands the view the wrapper. The add and delete dialogs change the
 * store, save it at once and rebuild the form the same way. The activity is also the FormLoader
 * that gives the current wrapper to a callback.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.dialog.AddVariableDialog;
import cn.dradavo.mapzone.dialog.DeleteVariableDialog;

import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.validation.CodeListCallback;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.cache.EnvironmentVariable;
import com.calvira.dradavo.env.EnvironmentVariableStore;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentActivity extends MzTitleBarActivity implements FormLoader {

    private MzFormView formView;
    /**
     * Created in loadVariables on every resume, so the dialogs, the callbacks and load only see a
     * value after the first onSafeResume.
     */
    private EnvironmentVariables variables;
    private SafeClickListener menuClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Dispatch goes by the clicked TextView's text, so the cases must match the labels
            // added in initButtons.
            if (v instanceof TextView) {
                String menuName = ((TextView) v).getText().toString();
                switch (menuName) {
                    case "添加":
                        openAddDialog();
                        break;
                    case "删除":
                        openDeleteDialog();
                        break;
                }
            }
        }
    };

    /**
     * 添加预设值回调
     */
    private AddVariableDialog.OnAddListener addVariableListener = new AddVariableDialog.OnAddListener() {
        @Override
        public boolean containsName(String name) {
            // Lets the add dialog test whether a name is already in the store before it calls
            // onAdd.
            return variables.containsVariable(name);
        }

        @Override
        public void onAdd(String name, int type) {
            // A new variable starts with an empty value, and is saved and shown at once so it can
            // be filled in on the form.
            EnvironmentVariable environmentVariable = new EnvironmentVariable(type, name, "");
            variables.addVariable(environmentVariable);
            variables.save();

            refreshFormView();
        }
    };

    /**
     * 删除预设值回调
     */
    private DeleteVariableDialog.OnDeleteListener deleteVariableListener = new DeleteVariableDialog.OnDeleteListener() {
        @Override
        public void onDelete(List<String> deleteVariable) {
            // A null or empty selection changes nothing and skips the save and the rebuild.
            if (deleteVariable != null && deleteVariable.size() > 0) {
                for (String name : deleteVariable) {
                    variables.removeVariable(name);
                }

                variables.save();
                refreshFormView();
            }
        }
    };


    private void openAddDialog() {
        AddVariableDialog dialog = new AddVariableDialog(this);
        dialog.setOnAddListener(addVariableListener);
        dialog.showDialog();
    }

    private void openDeleteDialog() {
        // Gives the dialog the store's current list so the user picks names from what exists now.
        DeleteVariableDialog dialog = new DeleteVariableDialog(this, variables.getVariables());
        dialog.setOnDeleteListener(deleteVariableListener);
        dialog.showDialog();
    }

    private void initButtons() {
        setTitle("预设值");
        addTextMenuItem("添加", menuClickListener);
        addTextMenuItem("删除", menuClickListener);
    }

    /**
     * 环境变量
     */
    private void loadVariables() {
        // A fresh wrapper on each load rereads the store, so changes made elsewhere show up on
        // return to this screen.
        EnvironmentVariableStore spatialReference = AppSettings.getInstance().getSpatialReference();
        variables = new EnvironmentVariables(spatialReference);
        refreshFormView();
    }

    private void refreshFormView() {
        // The cell layout is rebuilt from the current list before values are bound, so added or
        // removed variables change the rows.
        FormTab formTab = buildFormItems(variables.getVariables());
        formView.setFormInternal(formTab, false);
        // Binding the wrapper goes through runOnUiThread, which runs at once when already on the
        // UI thread and otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                formView.setForm2(variables);
            }
        });
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        loadVariables();
    }

    /**
     * 将环境变量转化为表单项
     * 将List<EnvironmentVariable>，转化为FormTab
     */
    private FormTab buildFormItems(List<EnvironmentVariable> variables) {
        List<FormCell> cells = new ArrayList<>();
        if (variables != null) {
            for (EnvironmentVariable var : variables) {
                // Each cell takes the variable's type and its name for both name arguments,
                // keeping form entries tied to the names that getValue and setValue look up.
                FormCell item = new FormCell(var.getType(), var.getName(), var.getName());
                // Cells of type 0 get style 3, and every other type keeps the default style.
                if (item.getType() == 0) {
                    item.setStyle(3);
                }
                cells.add(item);
            }
        }
        return new FormTab(cells);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        initButtons();
        setContentView(R.layout.activity_environment_variables_setting);


        formView = (MzFormView) contentView.findViewById(R.id.form_view_environment_variables_activity);
        // Passes this activity, a FormLoader, to the view, whose load override below supplies the
        // model.
        formView.setModel2(this, false);
    }

    @Override
    public void load(ResultCallback<FormModel> callback) {
        // Hands over the wrapper built on the last resume, which is null if called before the
        // first one.
        callback.onSuccess(variables);
    }

    /**
     * 环境变量   与   表单的联动 就靠着这个class来操作的
     */
    protected static class EnvironmentVariables implements FormModel {

        /**
         * The store behind every method of this wrapper; each call delegates to it unchanged, so
         * the form edits the stored values directly.
         */
        private EnvironmentVariableStore environmentVariables;

        public EnvironmentVariables(EnvironmentVariableStore environmentVariables) {
            this.environmentVariables = environmentVariables;
        }

        public List<EnvironmentVariable> getVariables() {
            return environmentVariables.getVariables();
        }

        public void removeVariable(String key) {
            environmentVariables.remove(key);
        }

        @Override
        public CodeListCallback getAdjunctModel() {
            // No code-list model is provided for these cells.
            return null;
        }

        @Override
        public String getValue(String entryName) {
            return environmentVariables.getValue(entryName);
        }

        @Override
        public boolean save() {
            // Returns the store's save result, though the dialog callbacks in this activity ignore
            // it.
            return environmentVariables.save();
        }

        @Override
        public boolean setValue(String entryName, String entryValue) {
            return environmentVariables.setValue(entryName, entryValue);
        }


        public boolean containsVariable(String key) {
            return environmentVariables.containsVariable(key);
        }

        public void addVariable(EnvironmentVariable variable) {
            environmentVariables.addVariable(variable);
        }

    }

}
