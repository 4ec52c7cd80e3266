/*
 * Runs the edit screen for one record of a table. The intent supplies the table name and, for an
 * existing record, its primary key; a BaseFormFragment placed in the layout holds the record's
 * fields. onInitialize reads those extras and looks up or registers a form delegate, then sets the
 * layout and title, builds the title-bar menu from table settings, app settings and the delegate,
 * and creates the fragment. Menu clicks all end in handleOption. Child-table buttons resolve the
 * parent-child relation and open ChildListActivity. Leaving a new record that has pending changes
 * can be stopped by a warning dialog.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ChildTableAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.callback.MapToolCallback;
import cn.dradavo.mapzone.common.form.TabItem;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;

import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.f.provider.FormDelegate;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.model.FormItem;
import com.lorvetec.common.formview.view.MzFormView;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.base.data.table.RelationField;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.common.ListUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ScreenAdapter;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 通用表单界面，子类主要通过{@link #getLayoutId()}设置布局，
 * 通过{@link #setupForm(Context)}去完成内容的填充，并且通过{@link #formFragment}来管理具体表的内容
 */
public class CommonFormActivity extends MzTitleBarActivity {

    /**
     * Upper-cased table name taken from the intent; most lookups on this screen key on it.
     */
    protected String tableName;
    /**
     * Lazily filled by loadCurrentTable; stays null until that runs with a non-empty tableName.
     */
    protected TableInfo currentTable;
    /**
     * Empty or null when the screen opens a new record, which is what isPrimaryKeyMissing tests.
     */
    protected String primaryKey;
    /**
     * Set by addChildTableButtons and later read by the popup list, so the popup only has rows
     * after the buttons were built.
     */
    protected ArrayList<TableInfo> childTables;   //子表列表
    /**
     * Created in createFormFragment. handleOption, the back checks and the child-table actions all
     * call it without a null check, so they assume setupForm has already run.
     */
    protected BaseFormFragment formFragment;
    /**
     * Kept so openChildTable can close the bubble before it opens a child list.
     */
    protected PopupWindow popupWindow;
    /**
     * Always set by readIntentExtras, either to the provider already registered for tableName or
     * to a new LayerFormProvider.
     */
    protected FormDelegate formConfig;   //表单配置

    ///region Menu Item

    /**
     * 返回界面布局
     */
    protected int getLayoutId() {
        // Subclasses override this. The layout must contain fl_content_view_base_activity, because
        // the form fragment is put into that container.
        return R.layout.activity_common_form_layout;
    }

    public String getFormTableName() {
        // Starts from the table name and is replaced only when the delegate is a FormFieldSource
        // that returns a non-empty form id. For example, table "T" with form id "T_EDIT" gives
        // "T_EDIT"; an empty id keeps "T".
        String formTableName = tableName;
        if (formConfig != null && formConfig instanceof FormFieldSource) {
            FormFieldSource tempFormConfig = (FormFieldSource) formConfig;
            String id = tempFormConfig.getFormId(tableName);
            if (!TextUtils.isEmpty(id)) {
                formTableName = id;
            }
        }
        return formTableName;
    }

    protected String getTitleText() {
        // Prefers the form definition's own name and falls back to the table's toString, then to
        // the raw table name when no TableInfo exists.
        String formTableName = getFormTableName();
        if (!TextUtils.isEmpty(formTableName)) {
            FormDefinition formDefinition = AppBootstrap.getInstance().getFormDefinition(formTableName);
            if (formDefinition != null) {
                return formDefinition.getFormName();
            }
        }

        String text = tableName;
        TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableName);
        if (tableInfo != null) {
            text = tableInfo.toString();
        }
        return text;
    }

    protected TableInfo loadCurrentTable() {
        // The cache is filled only once. A failed lookup is retried on the next call because the
        // field stays null.
        if (this.currentTable == null && !TextUtils.isEmpty(tableName)) {
            this.currentTable = ConfigManager.getInstance().getTableInfo(tableName);
        }
        return this.currentTable;
    }

    public CharSequence getDisplayTitle() {
        // The locked suffix is added as HTML, so the result is a Spanned with red text only when
        // the table is locked.
        String text = getTitleText();
        boolean locked = isTableLocked();

        if (locked) {
            String tips = text + "<font color='red'>(属性已锁定)</font>";
            return Html.fromHtml(tips);
        } else {
            return text;
        }
    }

    /**
     * 初始化表单，设置标题和右边的按钮。
     */
    protected void initForm() {
        // Each delegate layer becomes a menu item. Clicks on it reach optionClickListener, which
        // reads the ChoiceItem from the view tag.
        if (formConfig != null) {
            List<FormItem> formItems = formConfig.getLayers(tableName);
            if (formItems != null) {
                for (FormItem item : formItems) {
                    addMenuItem(new ChoiceItem(item.getKind(), item.getLabel(), optionClickListener));
                }
            }
        }

        // Looked up by the form id, which may differ from the table name.
        FormDefinition formDefinition = AppBootstrap.getInstance().getFormDefinition(getFormTableName());
        if (formDefinition != null && formDefinition.isReadOnly()) {
            // The read-only suffix is styled by position. With a display title "Plots" (length 5),
            // the 5-character " (只读)" gets red bold spans over indices 5 to 10.
            String fullTitle = getDisplayTitle() + " (只读)";  // 完整标题
            String redWordTitle = " (只读)" ;  // 需要变红的部分
            // getDisplayTitle is called again here so the span starts exactly where the suffix was
            // appended.
            int startIndex = getDisplayTitle().length();  // "(只读)" 开始的位置
            int redWordTitleLength = redWordTitle.length();  // "(只读)" 的长度

            SpannableString spannableString = new SpannableString(fullTitle);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));  // 红色
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);  // 加粗

            spannableString.setSpan(colorSpan, startIndex, startIndex + redWordTitleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(styleSpan, startIndex, startIndex + redWordTitleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setTitle(spannableString);
        }

        // When no definition exists for the form id, the code tries again with the code of the
        // delegate's first form field. The result only affects the default menu choice in
        // bindTableMenus.
        if (formDefinition == null && formConfig != null && formConfig instanceof FormFieldSource) {
            FormFieldSource formFieldSource = (FormFieldSource) formConfig;

            List<TabItem> formFieldConfigs = formFieldSource.getFormFields(tableName);
            if (formFieldConfigs != null && formFieldConfigs.size() > 0) {
                formDefinition = AppBootstrap.getInstance().getFormDefinition(formFieldConfigs.get(0).code);
            }
        }
        // A locked table keeps the delegate items and title but gets no main or child-table
        // buttons.
        if (isTableLockedForInit()) {
            return;
        }

        // Without table metadata there is nothing to build menus from.
        TableInfo tableInfo = loadCurrentTable();
        if (tableInfo == null) {
            return;
        }
        bindTableMenus(tableInfo, formDefinition);
    }

    protected boolean isPrimaryKeyMissing() {
        // Both null and "" count as missing, which means a new record.
        return TextUtils.isEmpty(primaryKey);
    }

    public boolean isTableLocked() {
        TableInfo tableInfo = loadCurrentTable();
        if (tableInfo != null) {
            // Only the flag "1" locks the table, and it is trimmed first, so " 1 " also locks. Any
            // other value, including empty, leaves it unlocked.
            String flag = tableInfo.getFormConfig().getLockFlag();
            if (!TextUtils.isEmpty(flag) && flag.trim().equalsIgnoreCase("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Separate hook so a subclass can change whether init skips menus without changing the title
     * shown by getDisplayTitle.
     */
    protected boolean isTableLockedForInit() {
        return isTableLocked();
    }
    ///endregion

    ///region 菜单项回调方法

    public void handleOption(ChoiceItem item) {
        // The ChoiceItem's text is the menu label, and the fixed actions below are chosen by
        // comparing that label.
        String option = item.getText();

        //菜单项回调
        if (formConfig != null && formFragment.handleFormAction(new FormItem(item.getKind(), option))) {
            // The fragment's action handler gets the first chance, but only when a delegate
            // exists. Returning true stops the built-in label handling.
            return;
        }

        // Labels match exactly. An unknown label that the fragment did not handle does nothing.
        if (option.equals("拍照")) {
            formFragment.exportRecord();
        } else if (option.equals("浏览照片")) {
            formFragment.shareRecord();
        } else if (option.equals("数据检查")) {
            formFragment.openDetails();
        }
    }

    /**
     * errorMsgs must hold at least one entry, since the message shows the first missing field.
     */
    protected void showUnsavedDialog(List<String> errorMsgs) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button only dismisses the dialog, so the user stays on the form.
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The save call runs before finish so the record is handled while the
                        // fragment still exists.
                        formFragment.isRecordSaved();
                        finish();
                        break;
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("必填项字段" + errorMsgs.get(0) + "没有填写，是否放弃当前编辑内容？");
        builder.setPositiveButton("继续编辑", onClickListener);
        builder.setNeutralButton("放弃", onClickListener);
        builder.setNegativeButton("保存并退出", onClickListener);
        builder.show();
    }
    ///endregion

    ///region 菜单图标
    protected Integer getMenuIcon(String key) {
        // Built-in labels are checked first. Any other label is matched by exact name against the
        // configured detail menus, and null is returned when nothing matches, so the icon list
        // built from this can contain nulls.
        switch (key) {
            case "拍照":
                return R.drawable.ic_picture_pressed;

            case "浏览照片":
                return R.drawable.ic_showphoto_pressed;

            case "获取面积":

                return R.drawable.ic_gain_arealength_normal;

            case "获取坐标":

                return R.drawable.ic_get_coordinate_normal;

            case "自动填写":
                return R.drawable.ic_field_pressed;

            case "数据检查":
                return R.drawable.ic_data_check_normal;

            case "树高测量":
                return R.drawable.ic_tree_height;

            default:
                // The configured menu list is a static setting and may be null when no extra menus
                // are configured.
                DetailsMenuOptions options = APPConfiguration.DetailSettings.detailsMenuOptions;
                if (options != null) {
                    for (DetailsMenusBean bean : options.getDetailsMenusBeanList()) {
                        if (bean.getMenuName().equals(key)) {
                            return bean.getMenuImgResourceId();
                        }
                    }
                }
        }
        return null;
    }
    ///endregion

    ///region 生命周期相关方法

    @Override
    public void onBackPressed() {
        // Same condition as isBackIntercepted: a new record, pending changes, and
        // checkRequiredFields returning true after filling errorMsgs. In that case the dialog
        // replaces the normal back action.
        List<String> errorMsgs = new ArrayList<>();
        if (isPrimaryKeyMissing() && formFragment.hasPendingChanges() && formFragment.checkRequiredFields(errorMsgs)) {
            showUnsavedDialog(errorMsgs);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returning true tells the title bar's back handling to stop, because the dialog now
        // decides whether to finish.
        List<String> errorMsgs = new ArrayList<>();
        if (isPrimaryKeyMissing() && formFragment.hasPendingChanges() && formFragment.checkRequiredFields(errorMsgs)) {
            showUnsavedDialog(errorMsgs);
            return true;
        }
        return false;
    }

    @Override
    protected void onInitialize(Bundle state) {
        // Runs before the base initialization so tableName, primaryKey and formConfig are ready
        // for anything that reads them during setup.
        readIntentExtras(getIntent());
        super.onInitialize(state);

        int layoutId = getLayoutId();
        // The content view must exist before setupForm, because the fragment transaction targets a
        // container inside it.
        setContentView(layoutId);
        setTitle(getDisplayTitle());
        setupForm(this);
    }

    /**
     * 加载主表菜单按钮和子表按钮
     */
    protected void bindTableMenus(TableInfo tableInfo, FormDefinition formDefinition) {
        //加载菜单按钮
        buildMenuButtons(tableInfo, formDefinition);
        //加载子表按钮
        addChildTableButtons(tableInfo, 1);
    }

    /**
     * 加载子表按钮(外层能调用)
     *
     * @param tableInfo 主表
     * @param position  第一个子表按钮所在位置
     */
    protected void addChildTableButtons(TableInfo tableInfo, int position) {
        // A childMode that is empty or "0" turns off all child-table buttons.
        String childMode = tableInfo.getFormConfig().getChildMode();
        if (TextUtils.isEmpty(childMode) || childMode.equals("0")) {
            return;
        }

        //遍历添加
        childTables = ConfigManager.getInstance().getChildTables(tableInfo.getName());
        // Also stored in the field for the popup list. If there are no children, nothing is added.
        if (childTables == null || childTables.isEmpty()) return;
        // A single child always gets its own button. Several children get one button each when the
        // app shows children in the title bar, otherwise one "子表列表" button that opens the popup
        // list.
        if (childTables.size() == 1) {
            addMenuItem(new ChoiceItem(position, ServiceUtils.getTableTitle(childTables.get(0)), new ChildTableClickListener(childTables.get(0))));
        } else {//多子表
            boolean isShowChildInTitle = APPConfiguration.DetailSettings.isShowChildInTitle;
            if (isShowChildInTitle) {
                for (final TableInfo info : childTables) {
                    addMenuItem(new ChoiceItem(position, ServiceUtils.getTableTitle(info), new ChildTableClickListener(info)));
                    // Positions go up from the given start, so with start 1 and three children
                    // they are 1, 2 and 3.
                    position += 1;
                }
            } else {//显示子表列表
                addMenuItem(new ChoiceItem(position, "子表列表", childTableClickListener));
            }
        }
    }

    protected void readIntentExtras(Intent intent) {
        tableName = intent.getStringExtra("tableName");
        if (!TextUtils.isEmpty(tableName)) {
            // Upper-casing means provider registration and config lookups all use one key form for
            // the same table.
            tableName = tableName.toUpperCase();
        }

        primaryKey = intent.getStringExtra("PRIMARY_KEY");
        // Registers a default LayerFormProvider the first time a table is opened and then reads
        // the registry back. That way formConfig is whichever provider is registered, even one set
        // up earlier elsewhere.
        if (FormProviderRegistry.getInstance().getLegacyProvider(tableName) == null) {
            FormProviderRegistry.getInstance().registerLegacyProvider(tableName, new LayerFormProvider());
        }
        formConfig = FormProviderRegistry.getInstance().getLegacyProvider(tableName);
    }

    /**
     * 配置表单自定义设置
     */
    protected void setupForm(Context context) {
        // Menus are built before the fragment is created. Subclasses that override this can skip
        // the menus entirely.
        initForm();
        createFormFragment((List<String>) null);
    }

    protected void createFormFragment(List<String> errorFields) {
        // The fragment gets both the table name and the form id, which may differ when a
        // FormFieldSource supplies an id.
        formFragment = BaseFormFragment.newInstance(tableName, primaryKey, getFormTableName());
        formFragment.setErrorFields(errorFields);

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.fl_content_view_base_activity, formFragment);
        // Allows the commit even after the activity state has been saved, instead of throwing; the
        // change may be lost on restore.
        fragmentManager.commitAllowingStateLoss();
    }
    ///endregion

    ///region 菜单按钮项的布局加载以及点击


    private List<String> buildDefaultMenus(FormDefinition formDefinition) {
        // When the form definition asks for photos, both photo entries are added regardless of the
        // camera and photo settings. Otherwise each one depends on its own setting.
        List<String> effectMenuNames = new ArrayList<>();
        if (formDefinition != null && formDefinition.isTakePhoto()) {
            effectMenuNames.add("拍照");
            effectMenuNames.add("浏览照片");
        } else {
            if (APPConfiguration.DetailSettings.isShowCamera) {
                effectMenuNames.add("拍照");
            }
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                effectMenuNames.add("浏览照片");
            }
        }

        if (APPConfiguration.DetailSettings.isShowDataCheck) {
            effectMenuNames.add("数据检查");
        }
        return effectMenuNames;
    }

    /**
     * 加载主表表单按钮
     * 主表表单中填充菜单（0）
     */
    protected void buildMenuButtons(TableInfo tableInfo, FormDefinition formDefinition) {
        // Menu names set in the table config win. The defaults are used only when that list is
        // null or empty.
        List<String> effectMenuNames = tableInfo.getFormConfig().getMenuNames();

        if (ListUtils.isNullOrEmpty(effectMenuNames)) {
            effectMenuNames = buildDefaultMenus(formDefinition);
        }
        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
        if (detailsMenuOptions != null) {
            // Configured detail menus are appended once each, skipping names already present, so
            // the order is table or default names first and then extra menus.
            for (DetailsMenusBean menus : detailsMenuOptions.getDetailsMenusBeanList()) {
                if (!effectMenuNames.contains(menus.getMenuName())) {
                    effectMenuNames.add(menus.getMenuName());
                }
            }
        }

        // At most three direct buttons, or two when the screen width in dp is at or below the
        // adapter's default. Everything past that goes into the "更多" overflow.
        int minCount = 3;
        int screenWidth = ScreenAdapter.getScreenWidthDp(this);
        if (screenWidth <= ScreenAdapter.defaultDpi) {
            minCount = 2;
        }
        // Example: five names on a wide screen give realCount 3. Names 3 and 4 go into the
        // overflow with their icons. With exactly three names there is no overflow.
        int realCount = minCount < effectMenuNames.size() ? minCount : effectMenuNames.size();
        if (effectMenuNames.size() > minCount) {
            final ArrayList<String> iconMoreItems = new ArrayList<>();
            final ArrayList<Integer> iconRes = new ArrayList<>();
            for (int i = minCount; i < effectMenuNames.size(); i += 1) {
                iconMoreItems.add(effectMenuNames.get(i));
                iconRes.add(getMenuIcon(effectMenuNames.get(i)));
            }
            // The overflow button is added before the direct buttons, so its place relative to
            // them depends on how addTextMenuItem orders items.
            addTextMenuItem("更多", new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    showMoreMenu(v, iconRes, iconMoreItems);
                }
            });
        }

        for (int i = 0; i < realCount; i += 1) {
            final int index = i;
            // index is copied into a final local so each listener keeps its own position.
            addTextMenuItem(effectMenuNames.get(i), new SafeClickListener() {
                @Override
                public void onClick_try(View view) throws Exception {
                    TextView textview = (TextView) view;
                    // The label is read back from the clicked view's text, so handleOption matches
                    // on what is displayed.
                    String option = textview.getText().toString();
                    ChoiceItem item = new ChoiceItem(index, option, null);
                    handleOption(item);
                }
            });
        }
    }

    protected void showMoreMenu(View view, final ArrayList<Integer> iconRes, final ArrayList<String> iconMoreItems) {
        // position here is the row in the overflow list, not in the full menu list.
        new ActionPopupMenu(CommonFormActivity.this, view, iconRes, iconMoreItems, false, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                String itemString = (String) parent.getItemAtPosition(position);
                // The three built-in actions go through handleOption. Every other overflow entry
                // is handed to the configured detail menus, and is ignored if none are configured.
                switch (itemString) {
                    case "拍照":
                    case "浏览照片":
                    case "数据检查":
                        ChoiceItem item = new ChoiceItem(position, itemString, null);
                        handleOption(item);
                        break;
                    default:
                        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
                        if (detailsMenuOptions != null) {
                            detailsMenuOptions.doMenusOption(CommonFormActivity.this.context, itemString, view, position);
                        }
                        break;
                }
            }

        });
    }
    ///endregion

    ///region 子表对象的相关点击事件和方法
    public void openChildTable(TableInfo childTable) {
        // Closes the child-table bubble first so it does not stay on screen over the child list.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The relation key is "parent-child" built from table names, for example "PLOT-TREE". It
        // must be defined in config, since the result is used without a null check.
        TableInfo mapzoneTableInfo = ConfigManager.getInstance().getTableInfo(tableName);
        String childKey = mapzoneTableInfo.getName() + "-" + childTable.getName();
        final RelationField info = ConfigManager.getInstance().getRelation(childKey);
        // The relation value comes from the current form row. An empty value means no child rows
        // can be linked yet, so the user is told which field is empty.
        String relationValue = info.getRelationValue(formFragment.getRecordRow());
        if (TextUtils.isEmpty(relationValue)) {
            DialogHelper.getInstance().showSimpleMessage(CommonFormActivity.this, CommonFormActivity.this.getResources().getString(R.string.app_name), "主子表关联字段[" + info.getFieldName() + "]的值为空,无法打开子表");
            return;
        }

        // Type "0" links on field values. Type "1" links on the parent's primary key. Any other
        // type opens nothing.
        if (info.getRelationType().equals("0")) {
            // Fields and values are paired by index, so the value string needs at least as many
            // comma-separated parts as the field list.
            String[] fields = info.getRelationFields().split(",");
            String[] values = relationValue.split(",");
            String where = "";
            // Builds an AND of equality tests with single quotes doubled. Fields "A,B" and values
            // "1,x'y" give A='1' and B='x''y'.
            for (int i = 0; i < fields.length; i += 1) {
                if (i == fields.length - 1) {
                    where += fields[i] + "=" + "'" + values[i].replace("'", "''") + "'";
                } else {
                    where += fields[i] + "=" + "'" + values[i].replace("'", "''") + "'" + " and ";
                }
            }
            QueryResult queryResult = childTable.query("*", where);
            // When no child row exists yet, one is saved holding the relation values, plus a
            // random mzguid when the table has that field, so the child list does not open empty.
            if (queryResult == null || queryResult.getCount() == 0) {
                CheckErrorRecord record = new CheckErrorRecord(childTable.getTableName());
                for (int i = 0; i < fields.length; i += 1) {
                    record.putValue(fields[i], values[i]);
                }
                if (childTable.getField("mzguid") != null) {
                    record.putValue("mzguid", UUID.randomUUID().toString());
                }
                record.save();
            }
            Intent intent = new Intent(this, ChildListActivity.class);
            intent.putExtra("tableName", childTable.getTableName());
            intent.putExtra("relationField", info.getRelationFields());
            intent.putExtra("relationValue", relationValue);
            startActivity(intent);
        } else if (info.getRelationType().equals("1")) {
            // No row is created here; the child list gets the parent's key and table name to do
            // its own lookup.
            Intent intent = new Intent(this, ChildListActivity.class);
            intent.putExtra("tableName", childTable.getTableName());
            intent.putExtra("dataKey", primaryKey);
            intent.putExtra("parentTableName", tableName);
            intent.putExtra("relationField", info.getRelationFields());
            intent.putExtra("relationValue", relationValue);
            startActivity(intent);
        }
    }

    protected class ChildTableClickListener extends SafeClickListener {
        /**
         * The child table this button opens, fixed when the button is built.
         */
        private TableInfo childTable;

        public ChildTableClickListener(TableInfo info) {
            this.childTable = info;
        }

        @Override
        public void onClick_try(View view) {
            // The task manager, when there is one, gets the current record and parent table first.
            MapToolCallback taskCallback = MapzoneApplication.getInstance().getTaskManager();
            if (taskCallback != null) {
                // A true result from runWithItems blocks opening the child table.
                if (taskCallback.runWithItems(CommonFormActivity.this, tableName, formFragment.getRecordRow(),
                        ConfigManager.getInstance().getTable(CommonFormActivity.this.tableName))) {
                    return;
                }
            }

            // Runs only when there is no task manager or it returns false.
            openChildTable(childTable);
        }
    }


    // 显示气泡
    protected void showPopup(View anchor) {
        // Logs an empty message.
        RunLogger.log("");

        Context context = anchor.getContext();
        // The popup size is given in dp and turned into pixels with the screen density.
        float density = context.getResources().getDisplayMetrics().density;
        // 气泡布局
        View popupView = createPopupView(context);
        // 气泡窗口容器
        int defaultWidth = (int) (240 * density);
        // Centres the bubble under the anchor. With density 2 and a 100px anchor, the width is
        // 480px and the offset is -(480-100)/2 = -190.
        int offset = -((defaultWidth - anchor.getWidth()) / 2);
        // A square window (width equals height), created focusable.
        popupWindow = new PopupWindow(popupView, defaultWidth, defaultWidth, true);
        // Fully transparent, so only the bubble layout's own background shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(anchor, offset, 0);
    }

    // 创建气泡布局
    protected View createPopupView(Context context) {
        RunLogger.log("");

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the PopupWindow hosts this view.
        View rootView = inflater.inflate(R.layout.popup_tool_layout_sidebar_child, null, false);

        ListView tool_list_view = (ListView) rootView.findViewById(R.id.gl_tool_sidebar_listview);
        // Lists the childTables field, so addChildTableButtons must have filled it first.
        tool_list_view.setAdapter(new ChildTableAdapter(context, childTables));
        tool_list_view.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // Reads the TableInfo back from the adapter; openChildTable then closes this
                // popup.
                TableInfo tableInfo = (TableInfo) parent.getAdapter().getItem(position);
                openChildTable(tableInfo);
            }
        });
        return rootView;
    }

    /**
     * 表单创建回调
     *
     * @param fragment 表单管理类
     * @param view     视图
     */
    public void onFormViewCreated(BaseFormFragment fragment, MzFormView view) {

    }

    /**
     * Handles delegate layer items. It needs the ChoiceItem stored as the clicked view's tag, and
     * ignores views without one.
     */
    protected SafeClickListener optionClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            Object obj = view.getTag();
            if (obj != null && obj instanceof ChoiceItem) {
                ChoiceItem item = (ChoiceItem) obj;
                handleOption(item);
            }
        }
    };

    /**
     * Used by the single "子表列表" button. After the same task-manager check, it shows the
     * child-table bubble anchored at the clicked button.
     */
    protected SafeClickListener childTableClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            MapToolCallback taskCallback = MapzoneApplication.getInstance().getTaskManager();
            if (taskCallback != null) {
                if (taskCallback.runWithItems(CommonFormActivity.this, tableName, formFragment.getRecordRow(),
                        ConfigManager.getInstance().getTable(CommonFormActivity.this.tableName))) {
                    return;
                }
            }

            showPopup(view);
        }
    };
    ///endregion
}
