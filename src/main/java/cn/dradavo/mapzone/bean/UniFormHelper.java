/*
 * Binds one record of a configured table to a scrollable form view and controls how it is shown.
 * The constructor fixes the table, the key fields and the lock state. initFormView then picks a
 * form definition, loads the row matched by getQueryFilter, applies any check rule's shown fields
 * and sets read-only mode. initFormView must run before refreshFormView, updateValue or
 * getRowWidth, because they use the views it stores.
 */
package cn.dradavo.mapzone.bean;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;

import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.builder.FormBuilder;
import com.draderio.core.form.model.FormDefinition;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.FormView;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import java.io.Serializable;

public class UniFormHelper implements Serializable {
    private Context context;
    private String tableName;
    private boolean isReadOnly = false;
    private ScrollFormView scrollFormView;
    private FormView formView;
    private FormDefinition form;
    private String primaryKeyValue;
    private String primaryKeyFieldName;
    private CheckRule checkRule;
    private CheckErrorRecord dataRow;
    /**
     * Explicit form name from setFormName; when it is empty, getFormTableName fills it with the
     * default once and reuses it.
     */
    private String formName;
    /**
     * Read from the table config only in the constructor, so this instance does not see later
     * config changes.
     */
    private boolean isLocked;
    private String mzguid;

    public UniFormHelper(Context context, String tableName, String primaryKeyFieldName, String primaryKeyValue) {
        this.context = context;
        this.tableName = tableName;
        this.primaryKeyValue = primaryKeyValue;
        this.primaryKeyFieldName = primaryKeyFieldName;
        this.isLocked = this.getTableIsLocked();
    }

    private void checkMustFillIsEmpty(final Activity activity) {
        // Only a result of -1 from checkMustFill shows the exit prompt; confirming finishes the
        // activity, and any other button just closes the dialog.
        if (formView.checkMustFill() == -1) {
            DialogHelper.SafeClickListener dialogListenner = new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (view.getId() == R.id.dialog_sure) {
                        activity.finish();
                    }
                }
            };

            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(activity, AppConfig.appName, "有必填项没有填写,确定现在退出吗？", false, dialogListenner);
        }
    }

    private String getDefaultFormName() {
        String formName = "";
        // Example: table "T" gives "T-LANDSCAPE" in landscape and "T-PORTRAIT" otherwise; if that
        // form is not registered, the plain "T" is used.
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            formName = tableName + "-LANDSCAPE";
        } else {
            formName = tableName + "-PORTRAIT";
        }

        if (!ConfigManager.getInstance().containsForm(formName)) {
            formName = tableName;
        }

        return formName;
    }

    private TableInfo getTable() {
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        return ConfigManager.getInstance().getTable(tableName);
    }

    private boolean getTableIsLocked() {
        TableInfo table = getTable();

        if (table == null) return false;

        // The table counts as locked only when its config lock value is 1; an unknown or empty
        // table name counts as unlocked.
        return Integer.valueOf(table.getConfig().getLocked()).intValue() == 1;
    }

    public String getAdjunctMzguid() {
        // Before initFormView, or when the record has no mzguid, the primary key value stands in.
        return TextUtils.isEmpty(mzguid) ? primaryKeyValue : mzguid;
    }

    public CheckErrorRecord getDataRow() {
        return dataRow;
    }


    public String getFormTableName() {
        if (TextUtils.isEmpty(formName)) {
            formName = getDefaultFormName();
        }
        return formName;
    }

    public String getQueryFilter() {
        // Key names and values are parallel comma-separated lists matched by position; e.g. names
        // "a,b" and values "1,x'y" give a='1' and b='x''y'.
        RunLogger.log("UniFormHelper，执行getQueryFilter，primaryKeyFieldName: " + primaryKeyFieldName + " primaryKeyValue : " + primaryKeyValue);
        if (TextUtils.isEmpty(primaryKeyFieldName) || TextUtils.isEmpty(primaryKeyValue)) {
            // No row satisfies this filter, so a missing key loads an empty form.
            return "1=0";
        }
        String[] names = primaryKeyFieldName.split(",");
        String[] values = primaryKeyValue.split(",");
        String filter = "";
        for (int i = 0; i < names.length; i++) {
            // single quotes are doubled so a value cannot end the SQL string literal
            String value = values[i].replace("'", "''");
            if (i == names.length - 1) {
                filter += names[i] + "='" + value + "'";
            } else {
                filter += names[i] + "='" + value + "' and ";
            }
        }
        return filter;
    }

    public int getRowWidth() {
        int viewWidth = scrollFormView.getMeasuredWidth();

        float density;

        // Before layout the measured width is 0, so the full screen width is used instead.
        if (viewWidth <= 0) {
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            viewWidth = dm.widthPixels;
            density = dm.density;
        } else {
            density = this.context.getResources().getDisplayMetrics().density;
        }

        // Roughly one column per 300 dp, rounded up only from .8: 2400 px at density 2 gives 4.2,
        // so 4; 1080 px at density 3 gives 1.4, so 1; the result is never below 1.
        int rowWidth = (int) (viewWidth / (density * 300) + 0.2);
        return Math.max(1, rowWidth);
    }

    protected FormDefinition getUniForm() {
        String formName = getFormTableName();
        FormDefinition form = ConfigManager.getInstance().getFormDefinition(formName);
        // With no registered definition, one is built from the table's fields using the
        // width-based column count.
        if (form == null) {
            FormBuilder formBuilder = new FormBuilder();
            formBuilder.setColumnCount(getRowWidth());
            form = formBuilder.build(tableName);
        }

        return form;
    }

    public void initFormView(ScrollFormView scrollFormView) {
        RunLogger.log("UniFormHelper，执行initFormView，表名: " + tableName);
        this.scrollFormView = scrollFormView;
        this.formView = scrollFormView.getFormView();
        this.formView.setContentFitToView(true);

        // scrollFormView is assigned first because getUniForm may call getRowWidth, which measures
        // that view.
        form = getUniForm();
        if (form != null)
            form.clearRecords();

        if (form == null) {
            return;
        }

        formView.setFormDefinition(form);
        formView.loadData(tableName, getQueryFilter());

        // A check rule set before this call is applied here; one set afterwards is applied by
        // setCheckRule directly.
        if (this.checkRule != null) {
            String uniFormListShow = checkRule.getShowFields();
            if (!TextUtils.isEmpty(uniFormListShow)) {
                String[] fieldNames = uniFormListShow.split(",");
                formView.setShowFields(tableName, fieldNames);
            }
        }

        // Record 0 is the loaded row; its mzguid is what getAdjunctMzguid returns from now on.
        dataRow = form.createRecord(tableName, 0);
        mzguid = dataRow.getValue("mzguid");

        // Either the table lock or the caller's flag makes the form read-only; the flag is read
        // only here, so setReadOnly must precede initFormView.
        formView.setReadOnly(isLocked || isReadOnly() ? true : false);
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void refreshFormView() {
        formView.loadData(tableName, getQueryFilter());
        formView.refresh();
    }

    public void setCheckRule(CheckRule checkRule) {
        this.checkRule = checkRule;

        if (formView != null) {
            String uniFormListShow = checkRule.getShowFields();
            if (!TextUtils.isEmpty(uniFormListShow)) {
                String[] fieldNames = uniFormListShow.split(",");
                formView.setShowFields(tableName, fieldNames);
            }
        }
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setReadOnly(boolean readOnlyed) {
        isReadOnly = readOnlyed;
    }

    public void updateValue(String fieldName, String value) {
        // Writes to record 0 of the view's current form and marks the field changed.
        FormDefinition form = formView.getForm();
        CheckErrorRecord dataRow = form.createRecord(tableName, 0);
        dataRow.setValue(fieldName, value);

        dataRow.markChanged(fieldName);
    }


}
