/*
 * Shows one record of a configured table as an editable form and wires up its header menus,
 * child-table navigation and form actions. onInitialize sets the layout and then calls initForm
 * and loadFormData. initForm binds the ScrollFormView, resolves the table and its action handler,
 * and builds the UniFormHelper. loadFormData then adds the menu buttons and, when the table config
 * flags child tables, the child-table entries. Form actions go to the cached FormEventHandler with
 * the record at index 0. openChildTable resolves the parent–child relation, clears the side
 * containers, and loads either a single child form or a child list into the sidebar.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ChildTableAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.bean.UniFormHelper;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.datacheck.FormFragmentFactory2;
import cn.dradavo.mapzone.event.FormCallback;
import cn.dradavo.mapzone.event.FormEventHandler;
import cn.dradavo.mapzone.fragment.DataFragment;
import cn.dradavo.mapzone.fragment.DetailsSidebarChildListFragment;
import cn.dradavo.mapzone.callback.MapToolCallback;
import cn.dradavo.mapzone.project.ServiceUtils;

import com.draderio.core.check.CheckRule;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.RelationField;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.core.form.action.model.FormAction;
import com.draderio.core.form.element.FormElement;
import com.draderio.core.form.model.FormField;
import com.draderio.core.form.element.FormMenu;
import com.lorvetec.common.model.FormEvent;
import com.draderio.panel.BackPressRegistry;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.uniform.view.FormViewListener;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ScreenAdapter;
import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;
import com.calvira.dradavo.view.DialogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uses tableName, primaryName, primaryKey, checkRule and context, which are inherited from
 * BaseDetailsActivity, so they must be set before initForm runs.
 */
public class DetailsActivity extends BaseDetailsActivity {
    /**
     * Null until loadFormData assigns it. loadIntentExtras and the popup adapter read it, so they
     * only work after that assignment.
     */
    private ArrayList<TableInfo> childTables;
    private UniFormHelper formHelper;
    /**
     * Starts true so the first resume after onInitialize does not reload a form that was just
     * built. onSafeResume clears it, so later resumes refresh the form.
     */
    public boolean needRefresh = true;
    /**
     * Null when no cached layer exists for the table id. In that case both action callbacks skip
     * the handler entirely.
     */
    private FormEventHandler actionHandler;
    protected FormView formView;
    private List<ParentTableBean> parentTables = new ArrayList<>();
    /**
     * Created by showPopupMenu. openChildTable dismisses it if it is still showing, so the list
     * does not stay over the new child view.
     */
    private PopupWindow popupWindow;
    /**
     * Passed to every actionHandler call. It overrides nothing.
     */
    private FormCallback formCallback = new FormCallback() {
    };
    /**
     * Only the two action callbacks do any work. All other callbacks are empty, or return false so
     * the form's default handling applies.
     */
    private FormViewListener formViewListener = new FormViewListener() {
        @Override
        public void onFormViewClick(FormElement formElement, View view) {

        }

        @Override
        public void onMenuClick(FormMenu formMenu, View view) {

        }

        @Override
        public void onFormEvent(FormEvent formEvent) {

        }


        @Override
        public boolean onFieldClick(FormField formField) {
            return false;
        }

        @Override
        public void onFieldChanged(FormField formField) {
        }

        @Override
        public boolean onFieldFocus(FormField field) {
            return false;
        }

        @Override
        public void onFormAction(FormElement formElement, String action) {
            // The subclass hook runs before the handler. The cast assumes every element that
            // raises an action is a FormField.
            DetailsActivity.this.onFormAction(formElement, action);
            FormField field = (FormField) formElement;
            String fieldName = field.getFieldName();
            if (actionHandler != null) {
                // The handler always receives row 0 of this table, which is the single record the
                // form edits.
                CheckErrorRecord record = formView.getForm().getRecord(tableName, 0);
                // A true result means the handler changed the record, so the view is redrawn to
                // show the new values.
                if (actionHandler.onAction(DetailsActivity.this, fieldName, action, record, formCallback)) {
                    formView.refresh();
                }
            }
        }

        @Override
        public void onFormActionEvent(FormAction formAction) {

        }

        @Override
        public boolean onFormBeforeAction(FormField field, String action) {
            RunLogger.log("");
            if (actionHandler != null) {
                CheckErrorRecord record = formView.getForm().getRecord(tableName, 0);
                String fieldName = field.getFieldName();
                // With no handler this returns false. Otherwise the handler's answer is passed
                // back to the form unchanged.
                return actionHandler.beforeAction(DetailsActivity.this, fieldName, action, record, formCallback);
            }
            return false;
        }

    };

    @Override
    public FormView getFormView() {
        return formView;
    }

    @Override
    public String getPrimaryKeyFilter() {
        // Requires initForm to have completed. If the table was missing, formHelper is still null
        // at this point.
        return formHelper.getQueryFilter();
    }

    public List<ParentTableBean> getTableMeta() {
        return parentTables;
    }

    /**
     * Empty hook that subclasses override. The listener calls it before the FormEventHandler gets
     * the action.
     */
    protected void onFormAction(FormElement formElement, String action) {
    }

    /**
     * With no child tables nothing is added. One child gets a text item named after it. Several
     * children get either one ChoiceItem each, or a single list button that opens a popup,
     * depending on isShowChildInTitle.
     */
    protected void loadIntentExtras() {
        if (childTables.size() > 0) {
            if (childTables.size() == 1) {
                addTextMenuItem(ServiceUtils.getDisplayName(childTables.get(0)), new SafeClickListener() {
                    @Override
                    public void onClick_try(View v) {
                        setActionInfo("点击" + ServiceUtils.getDisplayName(childTables.get(0)));
                        RunLogger.log("");
                        MapToolCallback mapTaskManager = MapzoneApplication.getInstance()
                                .getTaskManager();
                        // The task manager gets the click first. If runWithItems returns true, it
                        // has handled the click and the child table is not opened.
                        if (mapTaskManager != null && mapTaskManager.runWithItems(
                                DetailsActivity.this, tableName, formView.getForm().getRecord(tableName, 0),
                                ConfigManager.getInstance().getTable(tableName))) {
                            return;
                        }
                        openChildTable(childTables.get(0));
                    }
                });
            } else {
                if (APPConfiguration.DetailSettings.isShowChildInTitle) {
                    // Child items are numbered upward from 6. For example, three child tables get
                    // ids 6, 7 and 8.
                    int index = 6;
                    for (TableInfo table : childTables) {
                        addMenuItem(new ChoiceItem(index, ServiceUtils.getDisplayName(table), new ChildTableClickListener(table)));
                        index++;
                    }
                } else {
                    addTextMenuItem("子表列表", new SafeClickListener() {
                        @Override
                        public void onClick_try(View v) {
                            setActionInfo("点击子表列表");
                            RunLogger.log("");
                            MapToolCallback mapTaskManager = MapzoneApplication.getInstance()
                                    .getTaskManager();
                            if (mapTaskManager != null && mapTaskManager.runWithItems(
                                    DetailsActivity.this, tableName, formView.getForm().getRecord(tableName, 0),
                                    ConfigManager.getInstance().getTable(tableName))) {
                                return;
                            }
                            showPopupMenu(v);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each instance keeps its own TableInfo, so every title-bar item opens its own child. The task
     * manager still gets first refusal, as in the single-child case.
     */
    private class ChildTableClickListener extends SafeClickListener {
        private TableInfo item;

        public ChildTableClickListener(TableInfo item) {
            this.item = item;
        }

        @Override
        public void onClick_try(View v) {
            MapToolCallback mapTaskManager = MapzoneApplication.getInstance()
                    .getTaskManager();
            if (mapTaskManager != null && mapTaskManager.runWithItems(
                    DetailsActivity.this, tableName, formView.getForm().getRecord(tableName, 0),
                    ConfigManager.getInstance().getTable(tableName))) {
                return;
            }
            openChildTable(item);
        }
    }

    /**
     * If the table is missing or has no registered fields, this shows a message and returns early.
     * formHelper then stays null, which turns loadFormData and refreshForm into no-ops.
     */
    public void initForm() {
        RunLogger.log("");
        final ScrollFormView form = findViewById(R.id.auto_from_view);
        formView = form.getFormView();

        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
        if (tableInfo == null) {
            Toast.makeText(this, "加载表单失败，表不存在，表名:" + tableName,
                    Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<FieldInfo> fields = tableInfo.getFields();
        if (fields == null || fields.isEmpty()) {
            DialogHelper.showDefaultTitleMessage(this, "加载表单失败，" + tableInfo.toString()
                    + " 没有注册字段");
            return;
        }
        // The cached layer for this table id doubles as the handler for form actions and may be
        // null.
        actionHandler = MapzoneApplication.getInstance().getCachedLayer(tableInfo.getId());
        formView.setFormViewListener(formViewListener);
        formHelper = new UniFormHelper(context, tableName, primaryName, primaryKey);
        formHelper.setCheckRule(checkRule);
        // The check rule is set before initFormView, so the first build of the form already uses
        // it.
        formHelper.initFormView(form);
    }

    /**
     * Does nothing before initForm succeeds or for read-only forms. Otherwise it loads the child
     * tables for the table's structure id, adds the menu buttons, and then adds child entries.
     */
    public void loadFormData() {
        if (formHelper == null) {
            return;
        }
        if (isFormReadOnly()) {
            return;
        }
        childTables = new ArrayList<>();
        childTables = ConfigManager.getInstance().getChildTables(
                ConfigManager.getInstance().getTableStructure(tableName).getId());
        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
        String childFlag = tableInfo.getTableConfig().getChildTableFlag();
        addMenuButtons(tableInfo);
        // An empty flag or "0" means no child entries are added. The regular menu buttons have
        // already been added by this point.
        if (TextUtils.isEmpty(childFlag) || childFlag.equals("0")) {
            return;
        }
        loadIntentExtras();
    }

    public boolean isFormReadOnly() {
        return formHelper.isReadOnly();
    }

    public void refreshForm() {
        if (formHelper != null) {
            formHelper.refreshFormView();
        }
    }

    /**
     * Despite its name, this maps a menu title to a drawable id. Built-in titles use fixed icons.
     * Any other title takes the image of the first custom menu bean with the same name, or null
     * when no bean matches or no options are configured.
     */
    protected Integer setTableName(String tableName) {
        Integer bitmap = null;
        switch (tableName) {
            case "拍照":
                bitmap = R.drawable.ic_picture_pressed;
                break;
            case "浏览照片":
                bitmap = R.drawable.ic_showphoto_pressed;
                break;
            case "自动填写":
                bitmap = R.drawable.ic_field_pressed;
                break;
            case "获取坐标":
                bitmap = R.drawable.ic_get_coordinate_normal;
                break;
            case "获取面积":
                bitmap = R.drawable.ic_gain_arealength_normal;
                break;
            case "数据检查":
                bitmap = R.drawable.ic_data_check_normal;
                break;
            case "树高测量":
                bitmap = R.drawable.ic_tree_height;
                break;
            default:
                if (APPConfiguration.DetailSettings.detailsMenuOptions != null) {
                    for (DetailsMenusBean detailsMenusBean : APPConfiguration.DetailSettings.detailsMenuOptions.getDetailsMenusBeanList()) {
                        if (detailsMenusBean.getMenuName().equals(tableName)) {
                            bitmap = detailsMenusBean.getMenuImgResourceId();
                            break;
                        }
                    }
                }
                break;
        }
        return bitmap;
    }

    @Override
    public boolean canRetry() {
        // Retry stays possible only while authorization has not finished.
        return !MapzoneApplication.getInstance().isAuthorizationFinished();
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        // The back-press registry is released before the base teardown runs.
        BackPressRegistry.release();
        super.onSafeDestroy();
        // The map is redrawn only when the form reports changed data, so unchanged records cause
        // no repaint.
        if (formView.isDataChanged()) {
            MapzoneApplication.getInstance().getMapControl().getGeoMap().refresh();
        }
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Skipped on the first resume, because needRefresh is still true from onInitialize. It is
        // also skipped when the table has since disappeared from the config.
        if (!needRefresh && ConfigManager.getInstance().getTable(tableName) != null) {
            refreshForm();
        }
        needRefresh = false;
    }

    /**
     * The relation is looked up by the key "<main table id>-<child table id>". Its type selects
     * the view: "0" opens one child form, "1" opens a list, and any other type only clears the
     * sidebar.
     */
    public void openChildTable(TableInfo childTable) {
        RunLogger.log("");
        TableInfo mainTableInfo = ConfigManager.getInstance().getTable(tableName);
        RelationField dataSyncHelper = ConfigManager.getInstance()
                .getRelation(mainTableInfo.getId() + "-" + childTable.getId());
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Parent key values come back comma-joined, one per key field. For example, two key fields
        // might give "A1,7".
        String valueOfForeignKey = dataSyncHelper.getParentKeyValue(formHelper.getDataRow());
        // An empty value means the child rows cannot be matched to this record, so the user is
        // told and nothing else changes.
        if (TextUtils.isEmpty(valueOfForeignKey)) {
            DialogHelper
                    .getInstance().showSimpleMessage(this, getResources().getString(R.string.app_name),
                            "主子表关联字段[" + dataSyncHelper.getParentKeyFields() + "]的值为空,无法打开子表");
            return;
        }

        List<Fragment> fragmentList = new ArrayList<>();

        Fragment fragmentChild = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        Fragment fragmentThird = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

        // Fragments in the child and third containers are removed with state loss allowed, so no
        // deeper level is left showing under the new child view.
        if (null != fragmentChild) {
            FragmentTransaction transactionChild = getSupportFragmentManager().beginTransaction();
            transactionChild.remove(fragmentChild);
            transactionChild.commitAllowingStateLoss();
        }
        if (null != fragmentThird) {
            FragmentTransaction transactionChild = getSupportFragmentManager().beginTransaction();
            transactionChild.remove(fragmentThird);
            transactionChild.commitAllowingStateLoss();
        }

        fragmentList.clear();

        // Clears the back-press registry so Back follows the new child view rather than any
        // removed fragment.
        BackPressRegistry.reset();
        // 类型 0：按关联字段查询子表记录，没有则先新建一条
        if (dataSyncHelper.getRelationType().equals("0")) {
            String mainTableField = dataSyncHelper.getChildKeyFields();
            // Child key fields pair with the values by position, so there must be at least as many
            // values as fields. For example, fields "XB,LH" with values "A1,7" build XB='A1' and
            // LH='7'.
            String[] mainTableFields = mainTableField.split(",");

            String[] subTableValues = valueOfForeignKey.split(",");
            String selSubTableWhere = "";
            for (int i = 0; i < mainTableFields.length; i++) {
                // 值中的单引号转义，避免破坏查询条件
                String subTableValue = subTableValues[i].replace("'", "''");
                if (i == mainTableFields.length - 1) {
                    selSubTableWhere += mainTableFields[i] + "=" + "'" + subTableValue + "'";
                } else {
                    selSubTableWhere += mainTableFields[i] + "=" + "'" + subTableValue + "'"
                            + " and ";
                }
            }
            QueryResult selSubTableResult = childTable.query("*", selSubTableWhere);
            // When no child row matches, one is saved first, with the key fields copied from the
            // parent. It also gets a random mzguid when the child table has that field, so the
            // form has a record to open.
            if (null == selSubTableResult || selSubTableResult.getRowCount() == 0) {
                CheckErrorRecord subCheckRecord = new CheckErrorRecord(childTable.getTableName());
                FieldInfo fieldTemp = childTable.getField("mzguid");
                if (null != fieldTemp) {
                    subCheckRecord.setValue("mzguid", UUID.randomUUID().toString());
                }
                for (int i = 0; i < mainTableFields.length; i++) {
                    subCheckRecord.setValue(mainTableFields[i], subTableValues[i]);
                }
                subCheckRecord.save();
            }
            // The joined foreign-key values act as the key and the child key fields as the field
            // list. The fragment fills the main sidebar container.
            DataFragment formFragment = createChildFragment(childTable.getTableName(), valueOfForeignKey, dataSyncHelper.getChildKeyFields(), R.id.fl_layout_sidebar_form);
            FragmentTransaction transactionChild = getSupportFragmentManager().beginTransaction();
            transactionChild.replace(R.id.fl_layout_sidebar_form, formFragment);
            // A plain commit throws if it runs after the activity has saved its state, unlike the
            // removals above.
            transactionChild.commit();
        } else if (dataSyncHelper.getRelationType().equals("1")) {
            // 类型 1：以列表方式展示子表记录
            BackPressRegistry.reset();
            // The list fragment receives the same child table, key fields, values and container as
            // the single-form case.
            DetailsSidebarChildListFragment detailsSidebarChildListFragment = DetailsSidebarChildListFragment.
                    newInstance(childTable.getTableName(), dataSyncHelper.getChildKeyFields(), valueOfForeignKey, R.id.fl_layout_sidebar_form);
            FragmentTransaction transactionChild = getSupportFragmentManager().beginTransaction();
            transactionChild.replace(R.id.fl_layout_sidebar_form, detailsSidebarChildListFragment);
            transactionChild.commit();
        }
    }

    /**
     * The order matters. The layout must exist before initForm finds its views, and formHelper
     * must exist before loadFormData uses it.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        reportMessage("属性界面初始化");

        setContentView(R.layout.activity_details);

        // The title reflects whether the table is locked.
        updateTitle(isTableLocked());
        initForm();
        loadFormData();
        LinearLayout layoutLeftFormLayers = findViewById(R.id.layout_sidebar_form_layer);
        needRefresh = true;
    }

    @Override
    protected void onNewIntentReceived(Intent intent) throws Exception {
        super.onNewIntentReceived(intent);
        // A new intent can replace the check rule. Anything that is not a CheckRule is ignored, as
        // is a new rule that arrives before formHelper exists.
        Serializable rule = intent.getSerializableExtra("checkRule");
        if (formHelper != null && null != rule && rule instanceof CheckRule) {
            checkRule = (CheckRule) rule;
            formHelper.setCheckRule(checkRule);
        }
    }

    private void showPopupMenu(View v) {
        RunLogger.log("");
        // 允许点击外部焦点消失
        Context mContext = v.getContext();
        // The popup is a 240dp square centred under the anchor. For example, at density 2 the
        // width is 480px, and a 100px anchor gives an offset of -190.
        float density = mContext.getResources().getDisplayMetrics().density;
        int width = (int) (density * 240);
        int offset = -((width - v.getWidth()) / 2);

        View view = createPopupView(mContext);
        popupWindow = new PopupWindow(view, width, width, true);
        // Together with the focusable flag and outside touchability, the background drawable lets
        // a touch outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(v, offset, 0);
    }

    // 构建PopupWindow要展示的view
    private View createPopupView(Context context) {
        RunLogger.log("");
        View view = LayoutInflater.from(context).inflate(
                R.layout.popup_tool_layout_sidebar_child, null, false);

        ListView listView = view.findViewById(R.id.gl_tool_sidebar_listview);

        // The adapter lists the same childTables loaded by loadFormData. A tapped row's TableInfo
        // is passed straight to openChildTable.
        ChildTableAdapter adapter = new ChildTableAdapter(context, childTables);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick_try(AdapterView<?> parent, View view,
                                        int position, long id) {
                TableInfo item = (TableInfo) parent.getAdapter().getItem(position);
                openChildTable(item);
            }
        });

        return view;
    }

    /**
     * Thin wrapper over the shared fragment factory. Its primaryKey argument receives the
     * foreign-key values.
     */
    private DataFragment createChildFragment(String tableName, String primaryKey,
                                             String fieldName, int layoutResId) {
        return FormFragmentFactory2.getInstance().createMapFragment(tableName,
                primaryKey, fieldName, layoutResId);
    }

    /**
     * Menu names come from the table config. When the config has none, they come from the global
     * switches in a fixed order. Custom menu names are then appended without duplicates.
     */
    public void addMenuButtons(TableInfo tableInfo) {
        List<String> menuList = tableInfo.getTableConfig().getMenuNames();
        if (menuList == null || menuList.size() == 0) {
            menuList = new ArrayList<>();
            if (APPConfiguration.DetailSettings.isShowCamera) {
                menuList.add("拍照");
            }
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                menuList.add("浏览照片");
            }
            if (APPConfiguration.DetailSettings.isShowDataCheck) {
                menuList.add("数据检查");
            }
            if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
                menuList.add("获取面积");
            }
            if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
                menuList.add("获取坐标");
            }
            if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
                menuList.add("自动填写");
            }
            if (APPConfiguration.DetailSettings.isShowDetailTreeMeasuring) {
                menuList.add("树高测量");
            }
        }

        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
        if (detailsMenuOptions != null) {
            // 加入自定义按钮
            for (DetailsMenusBean bean : detailsMenuOptions.getDetailsMenusBeanList()) {
                if (!menuList.contains(bean.getMenuName())) {
                    menuList.add(bean.getMenuName());
                }
            }
        }

        // Three buttons are shown directly, or none on screens no wider than the default dp, so
        // that every entry goes under the overflow button.
        int showSize = 3;
        int screenWidthDp = ScreenAdapter.getScreenWidthDp(this);
        if (screenWidthDp <= ScreenAdapter.defaultDpi) {
            showSize = 0;
        }

        // Titles and icons are collected index-aligned for the overflow menu, and an icon may be
        // null. For example, five names on a wide screen give three buttons plus an overflow
        // holding two.
        if (menuList.size() > showSize) {
            ArrayList<String> subMenuTitleList = new ArrayList<>();
            ArrayList<Integer> subMenuList = new ArrayList<>();
            for (int i = showSize; i < menuList.size(); i++) {
                subMenuTitleList.add(menuList.get(i));
                subMenuList.add(setTableName(menuList.get(i)));
            }
            addTextMenuItem("更多", new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    showDetailsMenu(v, subMenuList, subMenuTitleList);
                }
            });
        }

        // Clamps the count so the loop stays inside the list. For example, two names give two
        // buttons and no overflow.
        if (menuList.size() < showSize) {
            showSize = menuList.size();
        }

        for (int i = 0; i < showSize; i++) {
            final int index = i;
            addTextMenuItem(menuList.get(i), new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    // Dispatch uses the button's visible text. The index is only passed on to
                    // custom menu handling.
                    onMenuItemClick(((TextView) v).getText().toString(), v, index);
                }
            });
        }
    }

    /**
     * Built-in titles run their own actions. Any other title goes to the custom menu options, if
     * they are configured, together with the view and index.
     */
    private void onMenuItemClick(String title, View v, int index) {
        switch (title) {
            case "拍照":
                takePhoto();
                break;
            case "浏览照片":
                browsePhotos();
                break;

            case "数据检查":
                // The primary key filter limits the check to the record being shown.
                String filter = getPrimaryKeyFilter();
                runDataCheck(this, tableName, filter);
                break;
            case "获取面积":
                BaseDetailsActivity.showAreaLengthDialog(getFormView(), tableName);
                break;
            case "获取坐标":
                BaseDetailsActivity.pickCoordinate(getFormView(), tableName, getPrimaryKeyFilter());
                break;
            case "自动填写":
                BaseDetailsActivity.autoFill(getFormView(), tableName);
                break;
            case "树高测量":
                openActivity(SGMeasureActivity.class);
                break;
            default:
                if (APPConfiguration.DetailSettings.detailsMenuOptions != null) {
                    APPConfiguration.DetailSettings.detailsMenuOptions.doMenusOption(context, title, v, index);
                }
                break;
        }
    }
}
