package com.draderio.mapzone.mzform.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.core.form.model.FormField;
import com.draderio.mapzone.uniform.view.FormViewListener;
import com.lorvetec.common.dialog.SingleChoicePanel;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;

import cn.dradavo.mapzone.common.TableCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Shows a record of a project table in the fields of its form, a title and an input each, and
 * writes what is typed back to the record and stores it in the project (save()), unless the
 * listener refuses the value. A field bound to a dictionary shows its item's name and is picked
 * from the dictionary's items in the choice panel; its code is stored.
 */
public class FormView extends GridLayout {
    private static final int HIGHLIGHT = 0xFFE53935;
    private FormDefinition form;
    private String tableName;
    private boolean readOnly;
    private boolean dataChanged;
    private boolean binding;
    private final HashMap<String, EditText> inputs = new HashMap<>();
    private final HashMap<String, TextView> titles = new HashMap<>();
    private FormViewListener formViewListener;
    private String filter;
    private int keyboardShowLayoutId;
    private FrameLayout panelParentView;

    public FormView(Context context) {
        this(context, null);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the columns share the view's width.
     */
    public void setContentFitToView(boolean fit) {
        setUseDefaultMargins(!fit);
    }

    public FormDefinition getForm() {
        return form;
    }

    public void setFormDefinition(FormDefinition form) {
        this.form = form;
        this.tableName = form.getTableName();
        removeAllViews();
        inputs.clear();
        titles.clear();
        setColumnCount(form.getColumnCount());
        for (final FormField field : form.getFields()) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(field.getTitle());
            EditText input = new EditText(getContext());
            input.setSingleLine(true);
            input.setEnabled(!readOnly);
            input.setTag(field);
            if (field.getFieldInfo().hasDictionary()) {
                input.setFocusable(false);
                input.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoicePanel(field);
                    }
                });
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onInput(field, s.toString());
                }
            });
            cell.addView(title);
            cell.addView(input);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            addView(cell, lp);
            inputs.put(field.getFieldName().toUpperCase(), input);
            titles.put(field.getFieldName().toUpperCase(), title);
        }
    }

    private void onInput(FormField field, String value) {
        if (binding || form == null) {
            return;
        }
        String fieldName = field.getFieldName();
        CheckErrorRecord record = form.createRecord(tableName, 0);
        if (!TextUtils.equals(value, record.getString(fieldName))) {
            // A listener that refuses the value (true) keeps the record's value in the input.
            if (formViewListener != null && formViewListener.onValueChanging(field, value)) {
                refreshField(tableName, fieldName, 0);
                return;
            }
            record.setFieldValue(fieldName, value);
            save();
            dataChanged = true;
            if (formViewListener != null) {
                formViewListener.onValueChanged(field, value);
                formViewListener.onFieldChanged(field);
            }
        }
    }

    /**
     * Lists the field's dictionary in the choice panel, over the panel frame when one is given; the
     * pick is stored as for a typed value and its name shown.
     */
    private void showChoicePanel(final FormField field) {
        CheckErrorRecord record = form.createRecord(tableName, 0);
        SingleChoicePanel panel = new SingleChoicePanel(getContext(), field.getFieldName(), field.getTitle());
        panel.setDictionary(TableCache.buildCache(record, field.getFieldInfo()), record.getString(field.getFieldName()));
        panel.setListener(new SingleChoicePanel.SingleChoiceListener() {
            @Override
            public boolean onSelected(String panelKey, DictEntry selectedDict) {
                return false;
            }

            @Override
            public boolean onConfirm(String panelKey, DictEntry selectedDict) {
                onInput(field, selectedDict == null ? "" : selectedDict.getCode());
                refreshField(tableName, field.getFieldName(), 0);
                return false;
            }
        });
        if (panelParentView != null) {
            int[] at = new int[2];
            panelParentView.getLocationOnScreen(at);
            WindowManager.LayoutParams lp = panel.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.x = at[0];
            lp.width = panelParentView.getWidth();
            panel.getWindow().setAttributes(lp);
        }
        panel.show();
    }

    public FormViewListener getFormViewListener() {
        return formViewListener;
    }

    public void setFormViewListener(FormViewListener formViewListener) {
        this.formViewListener = formViewListener;
    }

    /**
     * Shows the first record of the table within the filter.
     */
    public void loadData(String tableName, String filter) {
        this.tableName = tableName;
        this.filter = filter;
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        if (table == null || form == null) {
            return;
        }
        QueryResult result = table.query("*", filter);
        if (result != null && result.getCount() > 0) {
            form.setRecord(tableName, 0, result.getRow(0));
        } else {
            form.clearRecords();
        }
        refresh();
    }

    /**
     * Shows the record's values again.
     */
    public void refresh() {
        for (FormField field : form == null ? new ArrayList<FormField>() : form.getFields()) {
            refreshField(tableName, field.getFieldName(), 0);
        }
        dataChanged = false;
    }

    /**
     * Stores the record in the project.
     */
    public boolean save() {
        TableInfo table = ConfigManager.getInstance().getTableInfo(tableName);
        CheckErrorRecord record = form == null ? null : form.getRecord(tableName, 0);
        if (table == null || record == null) {
            return false;
        }
        boolean ok = table.save(record);
        if (ok) {
            dataChanged = false;
        }
        return ok;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Forgets the records and empties the inputs.
     */
    public void clearData() {
        if (form != null) {
            form.clearRecords();
        }
        refresh();
    }

    /**
     * Marks the titles of the fields, their case ignored.
     */
    public void setHighlightFields(String tableName, String[] fieldNames) {
        for (String name : fieldNames) {
            TextView title = titles.get(name.trim().toUpperCase());
            if (title != null) {
                title.setTextColor(HIGHLIGHT);
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        for (EditText input : inputs.values()) {
            input.setEnabled(!readOnly);
        }
    }

    public EditText getInput(String fieldName) {
        return inputs.get(fieldName.toUpperCase());
    }

    public TextView getFieldTitle(String fieldName) {
        return titles.get(fieldName.toUpperCase());
    }

    /**
     * Reads the record of the last loadData again from the project.
     */
    public void reloadData() {
        loadData(tableName, filter);
    }

    /**
     * Lays the form out anew, then reloads its record.
     */
    public void rebuildForm() {
        if (form != null) {
            setFormDefinition(form);
        }
        reloadData();
    }

    /**
     * The layout (a dimen id naming the column the form sits in) to keep in view while the
     * keyboard shows.
     */
    public void setKeyboardShowLayoutId(int keyboardShowLayoutId) {
        this.keyboardShowLayoutId = keyboardShowLayoutId;
    }

    /**
     * The frame that holds the form's panels; null when the form has none.
     */
    public void setPanelParentView(FrameLayout panelParentView) {
        this.panelParentView = panelParentView;
    }

    /**
     * Shows one field's value of the record at the index again (a dictionary field's as its item's name).
     */
    public void refreshField(String tableName, String fieldName, int index) {
        EditText input = TextUtils.isEmpty(fieldName) || form == null ? null : getInput(fieldName);
        if (input == null) {
            return;
        }
        CheckErrorRecord record = form.getRecord(tableName, index);
        String value = record == null ? null : record.getString(fieldName);
        FieldInfo info = ((FormField) input.getTag()).getFieldInfo();
        DictData items = TextUtils.isEmpty(value) || !info.hasDictionary() ? null : TableCache.buildCache(record, info);
        DictEntry entry = items == null ? null : items.getEntry(value);
        binding = true;
        input.setText(entry != null ? entry.getLabel() : value == null ? "" : value);
        binding = false;
    }

    /**
     * @return -1 when a field that allows no empty value is empty (its title is marked), else 0
     */
    public int checkMustFill() {
        int result = 0;
        CheckErrorRecord record = form == null ? null : form.getRecord(tableName, 0);
        for (FormField field : form == null ? new ArrayList<FormField>() : form.getFields()) {
            String value = record == null ? null : record.getString(field.getFieldName());
            if (!field.getFieldInfo().allowNull && TextUtils.isEmpty(value)) {
                getFieldTitle(field.getFieldName()).setTextColor(HIGHLIGHT);
                result = -1;
            }
        }
        return result;
    }

    /**
     * Shows only the named fields of the form, their case ignored.
     */
    public void setShowFields(String tableName, String[] fieldNames) {
        HashSet<String> shown = new HashSet<>();
        for (String name : fieldNames) {
            shown.add(name.trim().toUpperCase());
        }
        for (String name : inputs.keySet()) {
            ((View) inputs.get(name).getParent()).setVisibility(shown.contains(name) ? VISIBLE : GONE);
        }
    }
}
