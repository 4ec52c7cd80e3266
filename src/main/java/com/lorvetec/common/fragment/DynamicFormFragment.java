/*
 * Hosts a form whose editing is handed to a DataClassEditor. newInstance records a key, name, code
 * and read-only flag, and onCreate restores them from saved state when present. onCreate then
 * creates and initializes the editor, and onCreateView gives it the form view. The four values are
 * written to the instance state so a recreated fragment initializes the editor with the same
 * arguments. onResult ignores results.
 */
package com.lorvetec.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorvetec.common.R;
import com.lorvetec.common.dataclass.DataClassEditor;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.listener.ResultListener;
import com.lorvetec.common.model.DataClassModel;

public class DynamicFormFragment extends Fragment implements ResultListener {
    private DataClassEditor presenter;
    private MzFormView      formView;
    private String          formName;
    private String          formCode;
    private boolean         readOnly = false;
    /**
     * Stays "" unless a non-empty key is set, because setFormKey ignores null and empty input.
     */
    private String          formKey = "";

    private static final String STATE_FORM_KEY  = "dynamic_form_key";
    private static final String STATE_FORM_NAME = "dynamic_form_name";
    private static final String STATE_FORM_CODE = "dynamic_form_code";
    private static final String STATE_READ_ONLY = "dynamic_form_read_only";

    /**
     * Values go into fields rather than fragment arguments, so they survive recreation only
     * through onSaveInstanceState.
     */
    public static DynamicFormFragment newInstance(String classId, String name,
                                                  String code, boolean readOnly) {
        DynamicFormFragment fragment = new DynamicFormFragment();
        fragment.setFormKey(classId);
        fragment.setFormName(name);
        fragment.setFormCode(code);
        fragment.setReadOnly(readOnly);

        return fragment;
    }

    @Override
    public void onResult(DataClassModel model) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragmet_dynamic_form_layout, container, false);

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        formView = view.findViewById(R.id.fv_form_view_dynamic_form_fragment);

        // The presenter exists here because onCreate runs before onCreateView.
        presenter.bindFormView(formView);
    }

    /**
     * Must be called after onCreate, since presenter is null until then.
     */
    public void attach(Activity activity) {
        presenter.showFieldPicker(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Key and read-only flag fall back to the current field values, while name and code
            // are taken as stored, or null if absent.
            formKey = savedInstanceState.getString(STATE_FORM_KEY, formKey);
            formName = savedInstanceState.getString(STATE_FORM_NAME);
            formCode = savedInstanceState.getString(STATE_FORM_CODE);
            readOnly = savedInstanceState.getBoolean(STATE_READ_ONLY, readOnly);
        }
        presenter = new DataClassEditor();
        // This fragment is registered as the listener before initEditor is called.
        presenter.setDataClassListener(this);

        presenter.initEditor(formKey, formName, formCode, readOnly);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FORM_KEY, formKey);
        outState.putString(STATE_FORM_NAME, formName);
        outState.putString(STATE_FORM_CODE, formCode);
        outState.putBoolean(STATE_READ_ONLY, readOnly);
    }

    public void setFormKey(String formKey) {
        // 保存原始数据
        if (!TextUtils.isEmpty(formKey)) {
            this.formKey = formKey;
        }
    }

    public void setFormCode(String formCode) {
        // 保存原始数据
        this.formCode = formCode;
    }

    public void setFormName(String formName) {
        // 保存原始数据
        this.formName = formName;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns the editor's data bean, so it needs onCreate to have run.
     */
    public FormModel getForm() {
        return presenter.getDataBean();
    }
}
