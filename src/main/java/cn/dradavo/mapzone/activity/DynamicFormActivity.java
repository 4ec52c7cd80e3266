/*
 * Shows one table record as a dynamic form inside a fragment, with title-bar buttons to take or
 * browse photos for that record. onInitialize runs loadTableInfo first, which reads the
 * "tableName" and "PRIMARY_KEY" extras and sets the title and buttons. It then sets the layout,
 * and showFormFragment places the fragment from createFormFragment into its container. Both photo
 * actions read the current row through the fragment's form model and need a non-empty MZGUID
 * value. When MZGUID is missing, a message tells a table without that field apart from a record
 * whose value is empty. A result with request code 1123 calls attach on the fragment again.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.DynamicFormDataBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.MediaUtils;

import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.fragment.DynamicFormFragment;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicFormActivity extends MzTitleBarActivity {

    /**
     * Stays null until showFormFragment passes its checks, and getCurrentDataRow relies on that
     * null to report no row.
     */
    private DynamicFormFragment formFragment;
    /**
     * Both keys come from intent extras in loadTableInfo and stay null when there is no intent;
     * subclasses see them through createFormFragment.
     */
    protected String tableName;
    protected String primaryKey;

    /**
     * 返回当前显示表单的数据行
     */
    private CheckErrorRecord getCurrentDataRow() {
        // Yields null when no fragment was created or its form model is not a DynamicFormDataBean,
        // and then both photo actions return without doing anything.
        if (formFragment != null) {
            FormModel formModel = formFragment.getForm();
            if (formModel instanceof DynamicFormDataBean) {
                return ((DynamicFormDataBean) formModel).getDataRow();
            }
        }

        return null;
    }

    private void loadTableInfo() {
        /**
         * 拿到 Intent，为了取 TableName 的值
         */
        Intent intent = getIntent();
        // Without an intent both keys stay null, so showFormFragment later skips building the
        // form.
        if (intent == null) {
            return;
        }

        tableName = intent.getStringExtra("tableName");
        primaryKey = intent.getStringExtra("PRIMARY_KEY");

        // The keys are already stored at this point, so a missing table configuration only skips
        // the title and buttons; the form itself can still be shown.
        TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);

        if (tableInfo == null) {
            return;
        }

        // 先获取表名，后续设置 title 的时候，如果获取不到，可以使用表名做标题
        String tableInfoName = tableInfo.getName();

        /**
         * 设置表单名称
         */
        FormDefinition formDefinition = AppBootstrap.getInstance().getFormDefinition(tableName);
        // Uses the form definition's name when one is registered for the table, otherwise the
        // table info name read just above.
        setTitle(formDefinition != null ? formDefinition.getFormName() : tableInfoName);

        /**
         * 添加菜单按钮
         */
        addFormButtons(tableInfo);
    }

    // 显示FormFragment
    private void showFormFragment() {
        // The form is built only when both extras are non-empty.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(primaryKey)) {
            return;
        }

        formFragment = createFormFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_fragment_dynamic_form_activity, formFragment);
        // commitAllowingStateLoss lets the commit proceed even after the activity state was saved,
        // at the risk of the transaction being lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 执行菜单
     *
     * @param menuName 菜单名称
     */
    private void handleMenuAction(String menuName) {

        // Labels must match the literals used in addFormButtons exactly; any other label does
        // nothing.
        if (menuName.equals("拍照")) {

            takePhoto();

        } else if (menuName.equals("浏览照片")) {

            browsePhotos();
        }
    }

    /**
     * 查看照片
     **/
    public void browsePhotos() {

        CheckErrorRecord currentDataRow = getCurrentDataRow();
        if (currentDataRow == null) {
            return;
        }

        // The record's MZGUID is the key passed to MediaUtils to find its photos.
        String mzguid = currentDataRow.getValue("MZGUID");
        if (!TextUtils.isEmpty(mzguid)) {

            MediaUtils.browsePhotos(this, tableName, mzguid);
            // 浏览照片

        } else {

            // The table structure is read only to pick the message; when it is null or has the
            // field, control falls through to the empty-value message.
            TableInfo tableInfo = ConfigManager.getInstance().getTableStructure(tableName);
            if (tableInfo != null) {

                if (tableInfo.getField("MZGUID") == null) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(this, "当前表没有MZGUID 字段");
                    return;
                }
            }
            DialogHelper.getInstance();
            DialogHelper.showMessage(this, "当前记录 MZGUID 的值为空");

        }
    }

    /**
     * Protected so a subclass can supply its own fragment; this one is built from tableName and
     * primaryKey, with an empty first argument and false.
     */
    protected DynamicFormFragment createFormFragment() {
        return DynamicFormFragment.newInstance("", tableName, primaryKey, false);
    }

    public void takePhoto() {

        CheckErrorRecord currentDataRow = getCurrentDataRow();
        if (currentDataRow == null) {
            return;
        }

        // As in browsePhotos, an empty MZGUID blocks the camera and only shows a message.
        final String mzguid = currentDataRow.getValue("MZGUID");
        if (!TextUtils.isEmpty(mzguid)) {

            // Unlike browsing, the whole row is passed along with the key and table name.
            MediaUtils.takePhoto(this, mzguid, tableName, currentDataRow);
            // 跳转拍照界面

        } else {
            TableInfo tableInfo = ConfigManager.getInstance().getTableStructure(tableName);
            if (tableInfo != null) {

                if (tableInfo.getField("MZGUID") == null) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(this, "当前表没有MZGUID 字段");
                    return;
                }
            }
            DialogHelper.getInstance();
            DialogHelper.showMessage(this, "当前记录 MZGUID 的值为空");

        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // loadTableInfo runs before setContentView, and showFormFragment runs after it because the
        // fragment needs the container view from the layout.
        loadTableInfo();
        setContentView(R.layout.activity_dynamic_form);
        showFormFragment();
    }

    /**
     * 该方法主要负责将自己添加到配置里面的按钮先加入进来
     * 而且数量是不限制的
     */
    private void addFormButtons(TableInfo tableInfo) {

        // Configured menu names win; only when there are none are defaults added from the
        // APPConfiguration flags, browse before camera.
        List<String> buttons = tableInfo.getTableConfig().getMenuNames();

        if (ListUtils.isNullOrEmpty(buttons)) {
            buttons = new ArrayList<>();
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                buttons.add("浏览照片");
            }
            if (APPConfiguration.DetailSettings.isShowCamera) {
                buttons.add("拍照");
            }
        }


        // Only the two known labels produce buttons, so other configured names are ignored and a
        // label listed twice adds two buttons.
        for (String buttonName : buttons) {
            if (buttonName.equals("拍照")) {

                addTextMenuItem(buttonName, new SafeClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        handleMenuAction("拍照");
                    }
                });
                // Skips the browse check, since the label already matched.
                continue;
            }

            if (buttonName.equals("浏览照片")) {
                addTextMenuItem(buttonName, new SafeClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        handleMenuAction("浏览照片");
                    }
                });
            }
        }
    }


    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        // Only request code 1123 triggers the fragment's attach; every other result is left to the
        // base class.
        if (requestCode == 1123) {
            formFragment.attach(this);
        }
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
