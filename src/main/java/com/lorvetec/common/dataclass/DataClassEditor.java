/*
 * Loads a record and the data classes of its layer from a provider looked up by layer name, and
 * shows a form built from a base definition, the current class's extend fields and a class
 * selector row. initEditor asks the provider for the record, then loadDataClasses fetches the
 * classes and selects the one whose id the record stores under dataClassKey. Each selection ends
 * in refreshForm, which builds the form on the calling thread and hands it to the view on the UI
 * thread. The anonymous DynamicCellListener answers the view's requests to pick or create a class,
 * add a blank row, add a field or import fields. All methods share dataBean, dataClasses,
 * currentDataClass and formModel, and anything that needs a Context or the UI thread does nothing
 * until bindFormView supplies a view.
 */
package com.lorvetec.common.dataclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.R;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.f.provider.AbstractFormProvider;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.dict.source.DictSource;
import com.lorvetec.common.dict.source.DictSourceRegistry;
import com.lorvetec.common.form.cell.FieldType;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.listener.ResultListener;
import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.DynamicValueSaver;
import com.lorvetec.common.model.FieldSource;
import com.lorvetec.common.view.FieldPickerDialog;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 封装数据分类编辑功能：加载数据分类，并将分类的字段合并到动态表单中。
 */
public class DataClassEditor {

    /**
     * 记录当前数据分类 ID
     */
    public static String dataClassKey = "c_dataclass_id";

    /**
     * 当前图层名称
     */
    private String layerName;

    /**
     * 动态表单
     */
    protected FormModel dataBean;

    /**
     * 表单视图
     */
    private MzFormView formView;

    /**
     * 当前选择的数据分类
     */
    private DataClassModel currentDataClass;

    /**
     * 当前分类对应的表单模型
     */
    private FormDefinition formModel;

    /**
     * 上次返回的分类列表
     */
    private List<DataClassModel> dataClasses;

    /**
     * Taken from the provider in initEditor and set to true when a class list comes back empty;
     * isAddFieldVisible reads it.
     */
    private boolean canCreate;

    /**
     * True until initEditor replaces it with the provider's value; isImportVisible reads it.
     */
    private boolean canSelect = true;

    private boolean canEdit;

    /**
     * 只读模式
     */
    private boolean readOnly;

    /**
     * Provider found by layer name in initEditor; every call on it is guarded by a null check, so
     * without one the editor loads, creates and checks nothing.
     */
    private AbstractFormProvider dataSource;
    /**
     * Receives the new current class each time selectDataClass finds a match.
     */
    private ResultListener dataClassListener;

    /**
     * {@link MzFormView} 和 {@link FormModel} 之间的桥接代码
     */
    private DynamicCellListener dynamicCellListener = new DynamicCellListener() {

        /**
         * 新建字段并添加到当前数据分类
         */
        @Override
        public boolean submitField(Context context, String fieldName, int fieldType, TaskCallback callback) {
            // The method returns true at once; the field is only inserted when the task computes,
            // and the caller learns of completion through callback.
            new LoadingTask(context, "新建字段中") {
                @Override
                protected Object computeResult() throws Exception {
                    // The new field goes into the view's page before the add-row cell and is also
                    // added to currentDataClass, which must be non-null here.
                    FormCell acquireField = insertFieldBeforeAddRow(formView, fieldName, fieldType);
                    currentDataClass.addField(acquireField);
                    if (dataSource != null) {
                        dataSource.checkTable(context, currentDataClass, acquireField);
                    }
                    return null;
                }

                @Override
                protected boolean handleResult(Context context, Object result) throws Exception {
                    // Completion is reported with code 0 and an empty message.
                    callback.execute(0, "", null);
                    return super.handleResult(context, result);
                }
            }.execute();
            return true;
        }

        @Override
        public void onImportTemplateClick(Context context) {
            // With no class or the class literally named "默认分类", importing is replaced by creating
            // a class, so imported fields never land in that class.
            if (currentDataClass == null || currentDataClass.getDataClassesName().equalsIgnoreCase("默认分类")) {
                showCreateDialog(context);
            } else {
                showFieldPicker(getContext());
            }
        }

        @Override
        public void onAddFieldClick(Context context) {
            // The value is the stored class id. With no id, no current class or the default class,
            // the create dialog opens. Only a real class gets a blank row.
            String tableName = dataBean.getValue(DataClassEditor.dataClassKey);
            if (TextUtils.isEmpty(tableName)) {
                showCreateDialog(context);
            } else {
                if (currentDataClass == null || currentDataClass.getDataClassesName().equalsIgnoreCase("默认分类")) {
                    showCreateDialog(context);
                } else {
                    // Only this branch edits the page: a blank type-100 row is appended for the
                    // user to fill in.
                    addBlankRow(formView);
                }
            }
        }

        /**
         * 获取已加载的分类列表
         * @param context 数据上下文
         * @return 待选择的分类
         */
        @Override
        public List<DataClassModel> loadDynamicFields(Context context) {
            // The list cached by the last successful loadTables; null before one arrives.
            return dataClasses;
        }

        /**
         * 加载可拾取字段的来源
         */
        @Override
        public void loadFieldSources(Context context, ResultCallback<List<FieldSource>> serializer) {
            // Sources are requested with the layer name and its numeric type code from
            // getLayerTypeCode.
            if (dataSource != null) {
                dataSource.loadRecords(layerName, getLayerTypeCode(layerName), serializer);
            }
        }

        @Override
        public boolean isAddFieldVisible() {
            // Read-only mode hides the button whatever canCreate says.
            if (readOnly) {
                return false;
            }
            return canCreate;
        }

        @Override
        public boolean isNameValid(Context context, String dataClassName) {
            // The "新建数据分类" entry acts as a command: it opens the create dialog and returns true.
            if ("新建数据分类".equals(dataClassName)) {
                showCreateDialog(context);
                return true;
            }

            // Any other value is matched against class ids by selectDataClass, and false is
            // returned.
            selectDataClass(dataClassName);
            return false;
        }

        @Override
        public boolean isImportVisible() {
            if (readOnly) {
                return false;
            }
            return canSelect;
        }

        @Override
        public boolean isFieldEditable() {
            return canEdit;
        }
    };

    /**
     * 刷新表单数据。
     */
    private void refreshForm() {

        // buildForm runs on the calling thread; only the view updates below are posted to the UI
        // thread.
        formModel = buildForm(currentDataClass);
        if (formModel != null) {
            // The runnable reads the formModel field when it runs, so it shows whatever form the
            // most recent refresh stored; with no activity nothing is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (formView != null) {
                        DictResolver adjunctModel = formModel.getAdjunctModel();
                        formView.setDictionaryModel(adjunctModel);
                        // Each refresh builds a new form, so the read-only flag must be applied
                        // every time.
                        formModel.setReadOnly(readOnly);
                        // Only page 0 is shown; buildForm puts the extend fields and the selector
                        // on that page.
                        formView.setForm(formModel.getPage(0));

                        if (dataSource != null) {
                            // The provider hears about the form only after the view holds it.
                            dataSource.onFormEvent(formModel, dataBean, adjunctModel);
                        }
                    }
                }
            });
        }
    }

    /**
     * 将图层类型转换为 数据库 中的类型
     * @param layer 图层名称
     * @return 类型代码，未知图层返回空串
     */
    private String getLayerTypeCode(String layer) {
        // Unknown layers give an empty code; for example "SURVEYCLOUD_POLYGON_T" gives "5".
        String type = "";
        switch (layer) {
            case "SURVEYCLOUD_POINT_T":
                type = "3";
                break;
            case "SURVEYCLOUD_POLYLINE_T":
                type = "4";
                break;
            case "SURVEYCLOUD_POLYGON_T":
                type = "5";
                break;
        }
        return type;
    }

    /**
     * 确认已有同名数据分类
     * @param className
     * @return true：已存在。
     */
    private boolean hasDataClassNamed(String className) {
        // A null or empty list means no clash.
        if (ListUtils.isNullOrEmpty(dataClasses)) {
            return false;
        }

        boolean isRepeat = false;
        for (DataClassModel dataClass : dataClasses) {
            // Case is ignored, so "Roads" clashes with an existing "roads".
            if (dataClass.getDataClassesName().equalsIgnoreCase(className)) {
                isRepeat = true;
                break;
            }
        }
        return isRepeat;
    }

    /**
     * 加载数据分类列表，并选中记录中已关联的分类。
     */
    final void loadDataClasses() {
        if (dataSource != null) {
            // Each call replaces the cached list with the provider's result.
            dataSource.loadTables(layerName, getLayerTypeCode(layerName), new ResultCallback<List<DataClassModel>>() {
                @Override
                public void onSuccess(List<DataClassModel> dataClassModels) {
                    // canCreate is only ever raised here, never reset to false.
                    dataClasses = dataClassModels;
                    if (ListUtils.isNullOrEmpty(dataClasses)) {
                        // 没有分类时允许新建分类
                        canCreate = true;
                    }
                    // Without a stored id, or with an id missing from the new list, the current
                    // class is left alone and no refresh happens.
                    String tableId = dataBean.getValue(dataClassKey);
                    if (TextUtils.isEmpty(tableId)) {
                        return;
                    }
                    DataClassModel dataClassModel = getDataClassById(tableId);
                    if (dataClassModel == null) {
                        return;
                    }
                    // Passes the id as stored on the class rather than the record's string, which
                    // may differ in case.
                    selectDataClass(dataClassModel.getDataClassesId());
                }

                @Override
                public void onError(String error) {
                    // showMessage posts the text to the UI thread.
                    showMessage("获取模板失败：" + error);
                }
            });
        }
    }

    /**
     * 绑定表单视图。
     * @param form
     */
    public void bindFormView(MzFormView form) {
        // The listeners and record are handed over before refreshForm so the view has them when
        // the form arrives.
        formView = form;
        formView.setFormListen(dataSource);
        formView.setDynamicCellViewListen(dynamicCellListener);
        formView.setDataBean(dataBean);

        refreshForm();
    }

    /**
     * get Context
     * @return 表单视图的 Context，未绑定时为 null
     */
    final Context getContext() {
        if (formView != null) {
            return formView.getContext();
        }
        return null;
    }

    /**
     * 切换当前数据分类并刷新表单。
     * @param dataClassId 数据分类的 序列号
     */
    private void selectDataClass(String dataClassId) {

        // An empty id clears the current class; an id with no match keeps the old one; both paths
        // end in refreshForm.
        if (!TextUtils.isEmpty(dataClassId)) {

            // Matching ignores case.
            DataClassModel dataClass = findDataClassById(dataClassId);
            if (dataClass != null) {
                currentDataClass = dataClass;

                if (dataClassListener != null) {
                    dataClassListener.onResult(currentDataClass);
                }

                // 切换到与记录不同的分类时，保存分类表单的动态值
                if (!dataClassId.equalsIgnoreCase(dataBean.getValue(dataClassKey))) {
                    // Only when the id differs from the one stored in the record does the class's
                    // detail form apply its value rules to the record.
                    saveDynamicValues(dataClass.getDetailsForm(), dataBean);
                }

                if(formView != null) {
                    // This runs even when the id matches the record, so extend field values on the
                    // page being shown are blanked on every successful selection while a view is
                    // bound.
                    clearDataClassValues(formView.getForm(), dataBean);
                }
            }
        } else {
            currentDataClass = null;
        }

        refreshForm();
    }

    private void showMessage(final String message) {
        // Dropped silently when no activity is bound.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showDefaultTitleMessage(getContext(), message);
            }
        });
    }

    /**
     * 创建只含一个空页的表单
     * @return
     */
    private FormDefinition createEmptyForm() {
        FormDefinition form = new FormDefinition(layerName, layerName);
        // The single blank tab lets buildForm call getPage(0) on the fallback form.
        form.addPage(new FormTab());
        return form;
    }

    /**
     * 选择数据分类
     * @param listener
     */
    public void setDataClassListener(ResultListener listener) {
        dataClassListener = listener;
    }

    /**
     * 打开新建数据分类的界面
     * @param context
     */
    private void showCreateDialog(Context context) {
        // 32 density-independent pixels in physical pixels; at density 2.0 this is 64.
        int pxMargin = (int)(32 * context.getResources().getDisplayMetrics().density);
        final EditText editText = new EditText(context);
        editText.setHint("请输入数据分类名称");
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The listener fires for every dialog button, but only the confirm button acts, and a
        // failed check returns early so the dialog stays open.
        final AlertDialog alertDialog = DialogHelper.showViewDialogWithTitle(context, editText, "新建数据分类", new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog _dialog) throws Exception {
                if (v.getId() == R.id.dialog_sure) {

                    String text = editText.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(v.getContext(), "请填写数据分类名称", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The same case-insensitive name check as hasDataClassNamed, against the last
                    // loaded list.
                    if(hasDataClassNamed(text)) {
                        Toast.makeText(v.getContext(), "数据分类名称已存在，不允许重复创建。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    createDataClass(v.getContext(), text);
                    _dialog.dismiss();
                }
            }
        });

        // Done after the dialog is built, because the EditText has no layout params until the
        // helper puts it in a parent; the cast assumes that parent is a LinearLayout.
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
        linearLayoutParams.setMargins(pxMargin, 0, pxMargin, 0);
        editText.setLayoutParams(linearLayoutParams);
        // 处理输入法的“下一步”事件
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Repeats the confirm button's checks so the keyboard's "next" key can submit;
                // returning false on a failed check leaves the default key handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String text = editText.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(v.getContext(), "请填写数据分类名称", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (hasDataClassNamed(text)) {
                        Toast.makeText(v.getContext(), "数据分类名称已存在，不允许重复创建。", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    createDataClass(v.getContext(), text);
                    alertDialog.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * 打开指定图层的数据分类编辑器
     * @param form 图层名称
     * @param dataId 数据 ID
     * @param readonly 是否只读
     */
    public void initEditor(String dataSource, String form, String dataId, boolean readonly) {
        // The provider is chosen by the layer name, so a layer with no registered provider gets a
        // form-less editor.
        readOnly = readonly;
        layerName = form;
        this.dataSource = FormProviderRegistry.getInstance().getFormProvider(form);

        if (this.dataSource != null) {
            // The three permission flags come from the provider; with no provider they keep their
            // earlier values.
            canSelect = this.dataSource.isOffline();
            canCreate = this.dataSource.isReadOnly();
            canEdit = this.dataSource.isSyncEnabled();

            // 获取动态表单后加载数据分类
            this.dataSource.loadForm(form, dataId, new ResultCallback<FormModel>() {
                @Override
                public void onSuccess(FormModel formModel) {
                    // A null result is stored and ends the load, so no classes are fetched.
                    dataBean = formModel;
                    if (dataBean == null) {
                        return;
                    }
                    // Classes are fetched only after the record arrives because loadDataClasses
                    // reads the stored class id from it.
                    loadDataClasses();
                }

                @Override
                public void onError(String error) {
                    showMessage("获取动态表单失败：" + error);
                }
            });
        }
    }

    /**
     * 选择字段
     */
    public void showFieldPicker(Context context) {

        // The dialog is given the same listener the form view uses.
        FieldPickerDialog fieldPickerDialog = new FieldPickerDialog(context, dynamicCellListener);
        fieldPickerDialog.setOnFieldPickListener(new FieldPickerDialog.OnFieldPickListener() {
            @Override
            public void onFieldPicked(FieldSource src, TaskCallback<String> callback) {
                // 将字段，合并到当前选择的数据分类
                mergeFields(context, currentDataClass, src, callback);
                // Success is reported with code 0 right after the merge, and the form is rebuilt
                // to show the new fields.
                callback.execute(0, "", "");
                // 刷新表单模型。
                refreshForm();
            }
        });

        fieldPickerDialog.show();
    }

    /**
     * 将字段，合并到当前选择的数据分类中。重复的字段将不会被添加
     * @param dataClass 当前选择的数据分类
     * @param src 被拾取的图层
     */
    public boolean mergeFields(Context context, DataClassModel dataClass, FieldSource src, TaskCallback<String> completly) {
        // Keys are compared in upper case against both the class's fields and fields taken earlier
        // from this source; class "name" plus source "NAME", "Area", "AREA" imports only "Area".
        List<FormCell> widgets = dataClass.getFields();
        HashMap<String, FormCell> all = new HashMap<>();
        if (!ListUtils.isNullOrEmpty(widgets)) {
            for(FormCell cell : widgets) {
                all.put(cell.getDataKey().toUpperCase(), cell);
            }
        }

        List<FormCell> srcFields = src.getFields();
        List<FormCell> importFields = new ArrayList<>();
        if (!ListUtils.isNullOrEmpty(srcFields)) {
            for (FormCell cell : srcFields) {
                String key = cell.getDataKey().toUpperCase();
                if (all.containsKey(key)) {
                    continue;
                }

                importFields.add(cell);
                all.put(key, cell);
            }
        }
        // dataClass must be non-null; the method returns true in every case that does not throw.
        dataClass.addFields(importFields);

        if (dataSource != null) {
            // Passes null as the field, unlike submitField, which passes the single new field.
            dataSource.checkTable(context, currentDataClass, null);
        }

        return true;
    }

    /**
     * 按 ID 查找分类
     * @param dataClassId 分类 ID
     * @return 分类实例
     */
    private DataClassModel findDataClassById(String dataClassId) {
        // Returns the first case-insensitive id match, or null when the list is null or has none.
        if (dataClasses != null) {
            for (DataClassModel dataClass : dataClasses) {
                if (dataClass.getDataClassesId().equalsIgnoreCase(dataClassId)) {
                    return dataClass;
                }
            }
        }

        return null;
    }

    private FragmentActivity getActivity() {
        // Null when no view is bound; a view context that is not a FragmentActivity throws
        // ClassCastException.
        return (FragmentActivity)getContext();
    }

    /**
     * 创建表单模型
     * @param dataClass 选择的数据分类
     * @return
     */
    private FormDefinition buildForm(DataClassModel dataClass) {


        // 读取匹配的表单
        String formname = this.layerName;
        // The provider may map the layer to another form id; an empty mapping keeps the layer
        // name.
        if (dataSource != null){
            String target = dataSource.getFormId(formname);
            if (!TextUtils.isEmpty(target)) {
                formname = target;
            }
        }

        // Falls back to a one-empty-page form when no definition is registered under that name.
        FormDefinition form = AppBootstrap.getInstance().getForm(formname);
        if (form == null) {
            form = createEmptyForm();
        }
        // Everything below works on the clone returned here.
        form = form.clone();
        FormTab pageModel = form.getPage(0);
        List<FormCell> widgets = pageModel.getWidgets();
        // Only fields flagged as extend fields are appended, in the class's order, after the base
        // widgets.
        if (dataClass != null) {
            List<FormCell> extFields = dataClass.getFields();
            if (!ListUtils.isNullOrEmpty(extFields)) {
                for (FormCell field : extFields) {
                    // 只添加扩展字段
                    if (field.isExtendField()) {
                        widgets.add(field);
                    }
                }
            }
        }

        // The dictionary is built from the clone's existing adjunct model, and the selector is
        // inserted only after the extend fields are in place so it can find the first one.
        form.setAdjunctModel(buildDictionary(dataClass, form));

        // 插入数据分类选择器
        insertSelectorField(pageModel);

        return form;
    }

    /**
     * 建立字典注册器
     * @param dataClass
     * @param form
     * @return
     */
    private DictResolver buildDictionary(DataClassModel dataClass, FormDefinition form) {
        // Starts from an empty registry unless the class supplies its own dictionary.
        DictResolver orgin = new DictSourceRegistry();
        if (dataClass != null) {
            DictResolver tmp = dataClass.getDictionaryModel();
            if (tmp != null) {
                orgin = tmp;
            }
        }

        // The base form's "form" code table is renamed "baseForm" and added to the class's
        // dictionary.
        DictResolver model = form.getAdjunctModel();
        if (model != null) {
            // 将原表单的字典以 baseForm 的名称注册到新字典中
            DictSource source = model.getCodeTable("form");
            if(source != null) {
                source.setName("baseForm");
                orgin.registerCodeTable(source);
            }
        }

        if (dataSource != null) {
            // The provider sees the record and the dictionary before the form reaches the view.
            dataSource.openForm(DataClassEditor.this.getActivity(), layerName, dataBean, orgin);
        }

        return orgin;
    }

    /**
     * 插入数据分类模板选择项
     * @param pageModel
     */
    private void insertSelectorField(FormTab pageModel) {

        List<FormCell> widgets = pageModel.getWidgets();

        // Bound to the record's value under dataClassKey and to the dictionary of the same key.
        FormCell cell = new FormCell(101, "数据分类", dataClassKey);
        cell.setDictionaryKey(dataClassKey);
        cell.setHint("选择数据分类");
        cell.setState(2);

        // Stays -1 when the page has no extend field.
        int startAppendIndex = -1;
        // 查找第一个扩展字段的位置
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).isExtendField()) {
                startAppendIndex = i;
                break;
            }
        }

        // 在第一个扩展字段之前插入分隔行，没有扩展字段时追加到末尾
        FormCell space = new FormCell(102, "", "");

        // For [a, b, extX, extY] the index is 2, giving [a, b, space, selector, extX, extY]; with
        // no extend fields both rows go at the end.
        if (startAppendIndex == -1) {
            widgets.add(space);
            widgets.add(cell);
        } else {
            widgets.add(startAppendIndex, space);
            widgets.add(startAppendIndex + 1, cell);
        }
    }

    /**
     * 清空表单中扩展字段的值
     * @param form
     */
    private void clearDataClassValues(FormTab form, FormModel bean) {
        // A null page changes nothing.
        if (form == null) {
            return;
        }
        List<FormCell> widgets = form.getWidgets();
        for (FormCell field : widgets) {

            // 清理扩展字段的值
            if (field.isExtendField()) {
                // Values are blanked with an empty string, not removed.
                bean.setValue(field.getDataKey(), "");
            }
        }
    }

    /**
     * 按 ID 查找分类
     * @param dataClassId
     * @return
     */
    private DataClassModel getDataClassById(String dataClassId) {
        // Returns the first case-insensitive id match; empty ids, a null or empty list, or no
        // match give null.
        if (TextUtils.isEmpty(dataClassId)) {
            return null;
        }

        DataClassModel defaultClass = null;
        if (dataClasses != null && dataClasses.size() > 0) {
            for(DataClassModel dataClass : dataClasses) {
                if (dataClass.getDataClassesId().equalsIgnoreCase(dataClassId)) {
                    defaultClass = dataClass;
                    break;
                }
            }
        }

        return defaultClass;
    }

    /**
     * 新建数据分类，完成后记录分类 ID 并重新加载分类列表
     * @param context
     * @param name 分类名称
     */
    private void createDataClass(Context context, String name) {
        if (dataSource != null) {
            // A random UUID becomes the table id, and CreateDataClassTask stores it in the record
            // on success.
            String tableId = UUID.randomUUID().toString();
            if (formView != null) {
                FormTab form = formView.getForm();
                // Extend field values on the shown page are blanked before the request, whatever
                // its outcome.
                resetExtendFieldValues(dataBean, form);
            }
            String layerType = getLayerTypeCode(layerName);
            // An unknown layer sends an empty type code.
            dataSource.addTable(context, tableId, name, layerType, new CreateDataClassTask(this, tableId));
        }
    }

    /**
     * 增加一行空白行，由用户自己完善空行的逻辑
     * @param formView
     */
    public void addBlankRow(MzFormView formView) {
        // 插入一行空白记录
        FormTab form = formView.getForm();
        List<FormCell> widgets = form.getWidgets();
        // The row is type 100 with a random data key; insertFieldBeforeAddRow later inserts new
        // fields before the first cell of this type.
        FormCell newRow = new FormCell(100, "", UUID.randomUUID().toString());
        newRow.setState(0);
        newRow.setTitle("");
        widgets.add(newRow);
        formView.close();
    }

    /**
     * 添加全局字段，并且更新到视图中。
     * @param formView 表单视图
     * @param name 字段名称
     * @param type 字段类型
     * @return 已添加的字段
     */
    public FormCell insertFieldBeforeAddRow(MzFormView formView, String name, int type) {

        // The name serves as both title and data key.
        FormCell acquireField = new FormCell(type, name, name);
        acquireField.setExtendField(true);

        FormTab form = formView.getForm();
        List<FormCell> widgets = form.getWidgets();
        // 寻找“添加新行”的位置
        for (int index = 0; index < widgets.size(); index++) {
            FormCell cell = widgets.get(index);
            // Insertion goes before the first type-100 cell; for [a, row100] the result is [a,
            // field, row100].
            if (100 == cell.getType()) {
                widgets.add(index, acquireField);

                break;
            }
        }

        // If the page has no type-100 cell the field is not placed on the page, but it is still
        // returned.
        return acquireField;
    }

    /**
     * 将修改的动态表单保存进记录
     * @param dataModel 动态表单模型
     * @param beforeOpen 要保存的记录
     */
    private void saveDynamicValues(FormDefinition dataModel, FormModel beforeOpen) {
        // dataModel must be non-null; only page 0 is used.
        FormTab form = dataModel.getPage(0);
        if (form == null) {
            return;
        }

        List<FormCell> widgets = form.getWidgets();
        if (ListUtils.isNullOrEmpty(widgets)) {
            return;
        }

        // With no saver registered, nothing is applied or saved.
        DynamicValueSaver settings = FormProviderRegistry.getInstance().getSettings();
        if (settings != null) {
            boolean isDirty = false;
            for (FormCell field : widgets) {
                FieldType rule = field.getRule();
                // Each field's rule is applied; the record counts as changed if any single apply
                // returns true.
                if (rule != null && settings.apply(dataModel, rule, beforeOpen)) {
                    isDirty = true;
                }
            }

            // The record is saved at most once, however many rules changed it.
            if (isDirty) {
                beforeOpen.save();
            }
        }
    }


    /**
     * 将方法调度到主线程上
     * @param action
     */
    public final void runOnUiThread(Runnable action) {
        // Does nothing when no activity is bound.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * 获取动态表单
     * @return
     */
    public FormModel getDataBean() {
        // Null until the provider's loadForm succeeds.
        return dataBean;
    }

    /**
     * 清空表单中扩展字段的值
     * @param bean 动态表单
     * @param form 表单页
     */
    public void resetExtendFieldValues(FormModel bean, FormTab form) {
        // A null page changes nothing; each extend field's value is set to an empty string.
        if (form != null) {
            for (FormCell field : form.getWidgets()) {
                if (field.isExtendField()) {
                    bean.setValue(field.getDataKey(), "");
                }
            }
        }
    }

}
