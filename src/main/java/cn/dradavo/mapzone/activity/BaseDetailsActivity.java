/*
 * Shows and edits one record of a configured table, identified by a table name and primary key
 * taken from the launching Intent. onInitialize must read those extras before anything else,
 * because the filters, getRecord and getGuid all build on tableName, primaryName and primaryKey.
 * getRecord queries the row once and caches it, and getGuid caches its MZGUID from that row. The
 * details menu maps each label to a flow: data check, auto-fill, photos, area or length,
 * coordinates, or tree height. The static helpers work on row 0 of the FormView's form for the
 * table, save it, and then call applyFieldAction to redraw the changed fields.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AutoFillAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.ToolNameResolver;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.datacheck.FormHost;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;

import com.draderio.core.check.CheckManager;
import com.draderio.core.check.CheckRule;
import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.field.FieldItem;
import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;
import com.draderio.panel.BackPressRegistry;
import com.draderio.mapzone.mzform.view.FormView;
import com.draderio.mapzone.uniform.view.FormViewListener;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;
import com.calvira.dradavo.view.DialogHelper;

import mzmap.core.engine.gis.feature.tools.geometry.measure.AreaLengthHelper;
import engine.map.data.form.edit.rule.row.processor.DefaultValueProcessor;
import engine.map.data.form.edit.rule.row.processor.ValidationProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 详情页面基类
 *
 */
public abstract class BaseDetailsActivity extends MzTitleBarActivity implements FormHost {

    /**
     * 传递参数表名称Key
     */
    protected String tableName;

    /**
     * 传递参数 主键字段
     */
    protected String primaryKey = null;
    /**
     * 主键字段的名称
     */
    protected String primaryName;
    /**
     * MZGUID of the current record, filled lazily by getGuid; once it is non-empty it is returned
     * without reading the record again.
     */
    private String guid;
    /**
     * Row cached by getRecord on the first query that finds a match; later calls return this same
     * object without querying again.
     */
    private CheckErrorRecord record;

    /**
     * Set by loadCheckRule only when the Intent's "checkRule" extra is a CheckRule; otherwise it
     * stays null.
     */
    protected CheckRule checkRule;

    /**
     * 获取表的元数据 TableInfo，方便使用这层封装的API。
     */
    private TableInfo getTableMeta() {
        // An empty or null tableName yields null without a lookup, which makes isTableLocked
        // return false and updateTitle return early.
        return !TextUtils.isEmpty(this.tableName) ? ConfigManager.getInstance().findTable(this.tableName) : null;
    }

    /**
     * 从 Intent 中获取传递进来的参数
     */
    private boolean loadIntentExtras() {
        // Without extras the fields keep their defaults (primaryKey null), so later filters are
        // built from null values.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        // Both extras must be non-empty; if either is missing this returns false before
        // setTableName, so primaryName is not looked up.
        this.tableName = extras.getString("tableName");
        this.primaryKey = extras.getString("PRIMARY_KEY");
        if (TextUtils.isEmpty(this.tableName) || TextUtils.isEmpty(this.primaryKey)) {
            return false;
        }
        // setTableName first takes the primary field name from the table configuration, then a
        // non-empty PRIMARY_NAME extra overrides it, so this order decides which name wins.
        setTableName(this.tableName);
        String stringExtra = extras.getString("PRIMARY_NAME");
        if (!TextUtils.isEmpty(stringExtra)) {
            this.primaryName = stringExtra;
        }
        return true;
    }

    /**
     * 选择坐标时使用
     *
     * @param formView
     * @param pickCordTableName
     * @param primaryKeyFilter
     */
    public static void pickCoordinate(FormView formView, String pickCordTableName,
                                      String primaryKeyFilter) {
        Context context = formView.getContext();
        // Row 0 of the form for the picked table is the record handed to the coordinate picker.
        CheckErrorRecord record = formView.getForm().getRecord(pickCordTableName, 0);
        // The picker reports back through applyTool: only a successful pick opens the value
        // dialog, and the callback returns false in every case.
        ToolNameResolver selectCoordCallback = new ToolNameResolver() {
            @Override
            public String resolveName(String originalName) {
                return null;
            }

            @Override
            public boolean applyTool(CheckErrorRecord record, boolean isSuccess) {
                if (isSuccess) {
                    showCoordinateDialog(formView, pickCordTableName, primaryKeyFilter);
                }
                return false;
            }
        };

        // MZGUID is requested as an extra field alongside the coordinates.
        String[] extraFields = new String[]{"MZGUID"};
        MediaUtils.startCoordinatePick((Activity) context, record, extraFields, selectCoordCallback);
    }

    /**
     * Builds one "alias：value" line for each coordinate field (X, Y, Z) that has a configured
     * name, reading values from row 0 of the form. For example, with X and Y configured and Z
     * empty, the list shows two lines.
     */
    private static void showCoordinateDialog(FormView formView, String tableName, String recordFilter) {
        Context m_context = formView.getContext();

        // The record is read again here, after the picker has reported success, rather than reused
        // from pickCoordinate.
        CheckErrorRecord record = formView.getForm().getRecord(tableName, 0);

        ConfigManager configManager = ConfigManager.getInstance();

        TableInfo tableInfo = configManager.getTable(tableName);
        LayerFieldInfo layerFieldInfo = tableInfo.getLayerFields();

        CoordinateFieldInfo coordinateField = layerFieldInfo.getCoordinateFields();

        String X = coordinateField.getXField();
        String Y = coordinateField.getYField();
        String Z = coordinateField.getZField();

        List<String> tmp = new ArrayList<>();
        if (!TextUtils.isEmpty(X)) {
            tmp.add(layerFieldInfo.getField(X).alias
                    + "："
                    + record.getValue(X));
        }

        if (!TextUtils.isEmpty(Y)) {
            tmp.add(layerFieldInfo.getField(Y).alias
                    + "："
                    + record.getValue(Y));
        }

        if (!TextUtils.isEmpty(Z)) {
            tmp.add(layerFieldInfo.getField(Z).alias
                    + "："
                    + record.getValue(Z));
        }

        // Converts the lines to the array the ArrayAdapter shows, one list row per configured
        // coordinate.
        String[] results = tmp.toArray(new String[tmp.size()]);

        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        View dialogView = layoutInflater.inflate(
                R.layout.dialog_content_listview, null);
        ((ListView) dialogView.findViewById(R.id.listview_dialog_content))
                .setAdapter(new ArrayAdapter<String>(m_context,
                        R.layout.dialog_tv_item, results));

        // The confirm handler only dismisses the dialog and redraws the coordinate fields through
        // applyFieldAction; it does not write or save values itself.
        DialogHelper.showViewDialogWithTitle(
                m_context, dialogView,
                "获取坐标值", new DialogHelper.SafeClickListener() {

                    @Override
                    public void onClickListener_try(View dialogOverallView, Dialog dialog) {
                        dialog.dismiss();
                        applyFieldAction(formView, tableName, "获取坐标");
                    }
                });
    }

    /**
     * 设置数据表。
     *
     * @param tableName
     */
    private void setTableName(String tableName) {
        // primaryName is replaced only when the table is found in the configuration; otherwise it
        // keeps its previous value.
        this.tableName = tableName;
        TableInfo tableInfo = ConfigManager.getInstance().findTable(tableName);
        if (tableInfo != null) {
            this.primaryName = tableInfo.getPrimaryName();
        }
    }

    /**
     * 根据 MZGUID 浏览当前记录的多媒体
     */
    public void browsePhotos() {
        // With no MZGUID, the message tells the two cases apart: the table has no MZGUID field, or
        // the value is empty. An unknown table falls to the second message.
        String guid = getGuid();
        if (TextUtils.isEmpty(guid)) {
            TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
            if (tableInfo != null && tableInfo.getField("MZGUID") == null) {
                DialogHelper.getInstance().showMessage(context, "当前表没有MZGUID 字段");
            } else {
                DialogHelper.getInstance().showMessage(context, "当前记录 MZGUID 的值为空");
            }

            return;
        }

        MediaUtils.browsePhotos(this, tableName, guid);
    }

    /**
     * Queries the table's data provider with getPrimaryKeyFilter, selecting all columns, and keeps
     * the first row. An empty result leaves record null, so the next call queries again.
     */
    public CheckErrorRecord getRecord() {
        if (record == null) {
            TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
            if (tableInfo != null) {
                QueryResult queryResult = tableInfo.getDataProvider()
                        .query(tableName, getPrimaryKeyFilter(), "", "*", "");
                if (queryResult != null && queryResult.getCount() > 0) {
                    record = queryResult.getRecord(0);
                }
            }
        }

        return record;
    }

    /**
     * The guid comes from the cached record's MZGUID column; while it is empty, each call reads it
     * again from the record.
     */
    public String getGuid() {
        if (TextUtils.isEmpty(guid)) {
            CheckErrorRecord record = getRecord();
            if (record != null) {
                guid = record.getValue("MZGUID");
            }
        }

        return guid;
    }

    /**
     * 获取当前数据的过滤条件 = primaryName primaryKey
     */
    public String getPrimaryKeyFilter() {
        // Builds the unqualified filter, e.g. primaryName "ID" and primaryKey "O'Neil" give
        // ID='O''Neil'.
        return this.primaryName + "='" + quoteLiteral(this.primaryKey) + "'";
    }

    /**
     * Doubles each single quote so the key stays inside the SQL string literal; String.valueOf
     * turns a null key into the text "null".
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 获取当前单条记录的完整过滤条件
     */
    public String getRecordFilter() {
        // Same condition as getPrimaryKeyFilter but prefixed with the table name, e.g. T.ID='5';
        // the data check menu item passes this form.
        return this.tableName + "." + this.primaryName + "='" + quoteLiteral(this.primaryKey) + "'";
    }

    public abstract FormView getFormView();

    /**
     * Reads the check rule from the launching Intent's extras; the result is true regardless of
     * what the extras hold.
     */
    protected boolean loadCheckRule() {
        Bundle extras = getIntent().getExtras();
        boolean isShowZoomOut = extras.getBoolean("isShowZoomOut", false);

        Object checkRule = extras.getSerializable("checkRule");
        // The instanceof test also rules out null, so a missing or wrong-typed extra leaves
        // checkRule unchanged.
        if (checkRule != null && checkRule instanceof CheckRule)
            this.checkRule = (CheckRule) checkRule;
        return true;
    }

    /**
     * 判断当前表的属性是否已锁定。
     */
    protected boolean isTableLocked() {
        // An unknown table, including an empty tableName, counts as unlocked.
        TableInfo tableInfo = getTableMeta();
        if (tableInfo != null) {
            LayerFieldInfo fieldInfo = tableInfo.getLayerFields();
            // Only the text "1" counts as locked; an empty or non-numeric lock state is unlocked.
            return "1".equals(fieldInfo.getLockState());
        }
        return false;
    }

    public void takePhoto() {
        String guid = getGuid();
        // Same guard as browsePhotos: nothing is started without an MZGUID, because the guid is
        // passed on to MediaUtils.takePhoto.
        if (TextUtils.isEmpty(guid)) {
            TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
            if (tableInfo != null && tableInfo.getField("MZGUID") == null) {
                DialogHelper.getInstance().showMessage(context, "当前表没有MZGUID 字段");
            } else {
                DialogHelper.getInstance().showMessage(context, "当前记录 MZGUID 的值为空");
            }

            return;
        }

        // A non-empty guid can only come from a row getRecord found, so the cached record passed
        // on here is that same row.
        CheckErrorRecord record = getRecord();
        MediaUtils.takePhoto(this, guid, tableName, record);
    }

    /**
     * 更新标题。
     *
     * @param isLocked
     */
    public void updateTitle(boolean isLocked) {
        // The title comes from ServiceUtils; a locked table gets a red HTML suffix rendered
        // through Html.fromHtml, while an unlocked one gets the plain title.
        TableInfo tableInfo = getTableMeta();
        if (tableInfo == null) {
            return;
        }
        String title = ServiceUtils.getTableTitle(tableInfo);

        if (isLocked) {
            setTitle(Html.fromHtml(title + "<font color='red'>(属性已锁定)</font>"));
        } else {
            setTitle(title);
        }
    }

    /**
     * Every time this check runs, it sets result code 113 with RESULT_TABLE_NAME so the caller
     * learns which table was shown; it returns false.
     */
    @Override
    protected boolean isBackIntercepted() {
        Intent intent = new Intent();
        intent.putExtra("RESULT_TABLE_NAME", this.tableName);

        setResult(113, intent);
        return false;
    }

    /**
     * Extras are loaded before super.onInitialize, so any code the base class runs already sees
     * tableName, primaryKey and primaryName; the back-press registry is reset and the check rule
     * loaded afterwards.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // 软键盘弹出时平移窗口内容
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        loadIntentExtras();

        super.onInitialize(savedInstanceState);

        BackPressRegistry.reset();

        this.loadCheckRule();
    }

    public static void runDataCheck(Activity activity, String tableName, String recordFilter) {
        // Mode 0 is the default passed to the check manager.
        runDataCheckWithMode(activity, tableName, recordFilter, 0);
    }

    public static void runDataCheckWithMode(Activity activity, String tableName,
                                            String recordFilter, int mode) {
        // Runs a check only when rules exist for the table, passing the table name both as the
        // table and as the fourth argument; otherwise a dialog reports that the table has no
        // quality-check rules.
        if (CheckManager.getInstance().hasRules(tableName)) {
            CheckManager.getInstance().runCheck(activity, tableName, recordFilter, tableName, null,
                    mode);
        } else {
            DialogHelper.showMessageDialogWithTitle(activity, AppConfig.appName, "当前表无质检规则！", null);
        }
    }

    /**
     * Without a FormViewListener the whole form is refreshed; with one, only the fields tied to
     * localKey are refreshed on row 0, and an unknown key refreshes nothing.
     */
    public static void applyFieldAction(FormView formView, String pickDataTableName,
                                        String localKey) {
        FormViewListener formViewListener = formView.getFormViewListener();
        if (formViewListener == null) {
            formView.refresh();
            return;
        }
        if (formViewListener != null) {
            LayerFieldSet layerFieldSet = ConfigManager.getInstance()
                    .getTable(pickDataTableName).getLayerFields();
            switch (localKey) {
                case "获取面积":
                    // The area key refreshes both the area and the length field, because the
                    // area/length dialog writes both at once.
                    FieldSetting areaSetting = layerFieldSet.getAreaField();
                    FieldSetting lengthSetting = layerFieldSet.getLengthField();

                    String areaName = areaSetting.getFieldName();
                    String lengthName = lengthSetting.getFieldName();

                    formView.refreshField(pickDataTableName, areaName, 0);
                    formView.refreshField(pickDataTableName, lengthName, 0);
                    break;
                case "获取坐标":
                    // Each of X, Y and Z is refreshed by its configured name, including one that
                    // is not configured.
                    CoordinateFieldInfo coordinateFieldInfo = layerFieldSet.getCoordinateFields();
                    String X = coordinateFieldInfo.getXField();
                    String Y = coordinateFieldInfo.getYField();
                    String Z = coordinateFieldInfo.getZField();

                    formView.refreshField(pickDataTableName, X, 0);
                    formView.refreshField(pickDataTableName, Y, 0);
                    formView.refreshField(pickDataTableName, Z, 0);
                    break;

                case "自动填写":
                    // Every configured auto-fill field is refreshed, matching the fields the
                    // auto-fill dialog may have changed.
                    List<FieldItem> fieldLocations = layerFieldSet.getAutoFillFields();
                    for (FieldItem fieldLocation : fieldLocations) {
                        String fieldName = fieldLocation.getName();
                        formView.refreshField(pickDataTableName, fieldName, 0);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示详情界面的菜单
     *
     * @param view
     * @param actionIcons
     * @param actionNames
     */
    protected void showDetailsMenu(View view,
                                   ArrayList<Integer> actionIcons, ArrayList<String> actionNames) {
        // Menu items are matched by their displayed label text. Each known action records its
        // label through setActionInfo and runs inside a StartupTask.
        new ActionPopupMenu(this, view, actionIcons, actionNames, false, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                String menuName = (String) parent.getItemAtPosition(position);
                switch (menuName) {
                    case "数据检查":
                        setActionInfo("数据检查");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                // The data check uses the table-qualified filter so that only this
                                // record is checked.
                                String model = getRecordFilter();
                                runDataCheck(BaseDetailsActivity.this, tableName, model);
                            }
                        };
                        break;

                    case "自动填写":
                        setActionInfo("自动填写");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                autoFill(getFormView(), tableName);
                            }
                        };
                        break;

                    case "浏览照片":
                        setActionInfo("浏览照片");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                browsePhotos();
                            }
                        };
                        break;
                    case "拍照":
                        setActionInfo("拍照");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                takePhoto();
                            }
                        };
                        break;
                    case "获取面积":
                        setActionInfo("获取面积");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                showAreaLengthDialog(getFormView(), tableName);
                            }
                        };
                        break;
                    case "获取坐标":
                        setActionInfo("获取坐标");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                // The unqualified primary key filter is passed along with the form
                                // and table.
                                pickCoordinate(getFormView(), tableName, getPrimaryKeyFilter());
                            }
                        };
                        break;
                    case "树高测量":
                        setActionInfo("树高测量");
                        new StartupTask(BaseDetailsActivity.this) {
                            @Override
                            public void run_try(Context context) throws Exception {
                                openActivity(SGMeasureActivity.class);
                            }
                        };
                        break;
                    default:
                        // A label with no built-in action goes to the configured
                        // DetailsMenuOptions, when there is one, along with the clicked view and
                        // position.
                        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings
                                .detailsMenuOptions;
                        if (detailsMenuOptions != null) {
                            detailsMenuOptions.doMenusOption(BaseDetailsActivity.this.context, menuName, view, position);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Refuses to run when the table's lock state is exactly "1", or when neither the area nor the
     * length field is valid. Otherwise it computes new values and lists old and new values for
     * confirmation.
     */
    public static void showAreaLengthDialog(FormView formView, String tableName) {
        Context context = formView.getContext();

        CheckErrorRecord record = formView.getForm().getRecord(tableName, 0);
        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableName);
        LayerFieldInfo lfi = tableInfo.getLayerFields();

        String lockState = lfi.getLockState();
        boolean isLocked = !TextUtils.isEmpty(lockState) && lockState.equals("1");
        if (isLocked) {
            DialogHelper.getInstance().showMessage(context, "属性已锁定，无法获取面积/长度值!");
            return;
        }

        // 判断配置的面积_长度字段是否有效，如果无效，退出自动获取面积/长度；
        boolean areaFieldValid = lfi.getAreaField().isValid();
        boolean lengthFieldValid = lfi.getLengthField().isValid();

        if (!areaFieldValid && !lengthFieldValid) {
            DialogHelper.getInstance().showMessage(context, "请在高级设置中配置面积或长度！");
            return;
        }

        // The result array holds, as used here: [0] length field, [1] length unit, [2] new length,
        // [3] area field, [4] area unit, [5] new area; an empty field name skips that line.
        String[] areaLengthValue = AreaLengthHelper.calculate(tableInfo, record);

        String areaKey = areaLengthValue[3];
        String lengthKey = areaLengthValue[0];
        String areaUnit = areaLengthValue[4];
        String lengthUnit = areaLengthValue[1];
        // A missing field name gives an empty old value, which is shown as 0.
        String oldArea = TextUtils.isEmpty(areaKey) ? "" : record.getValue(areaKey);
        String oldLength = TextUtils.isEmpty(lengthKey) ? "" : record.getValue(lengthKey);
        List<String> tmp = new ArrayList<>();
        if (!TextUtils.isEmpty(areaLengthValue[3])) {
            String fieldAlias = lfi.getField(areaKey).alias;
            // E.g. alias "Area", unit "ha", empty old value and new "1.5" give
            // "Area(ha):原值(0),新值(1.5)"; a non-empty old value adds a line break before the new
            // value.
            String area = fieldAlias + "(" + areaUnit + "):";
            if (TextUtils.isEmpty(oldArea)) {
                area += "原值(0),";
            } else {
                area += "原值(" + oldArea + "),\n";
            }

            area += "新值(" + areaLengthValue[5] + ")";
            tmp.add(area);
        }

        if (!TextUtils.isEmpty(areaLengthValue[0])) {
            String fieldAlias = lfi.getField(lengthKey).alias;

            String length = fieldAlias + "(" + lengthUnit + "):";
            if (TextUtils.isEmpty(oldLength)) {
                length += "原值(0),";
            } else {
                length += "原值(" + oldLength + "),\n";
            }

            length += "新值(" + areaLengthValue[2] + ")";
            tmp.add(length);
        }

        // The last list row is the save question answered by the dialog's buttons.
        tmp.add("是否保存？");

        String[] results = tmp.toArray(new String[tmp.size()]);
        // The whole calculated array is passed on so the confirm handler can apply the same values
        // without recomputing them.
        showAreaLengthResult(formView, tableName, areaLengthValue, results);
    }

    /**
     * 自动填写
     *
     * @param formView
     * @param tableName
     */
    public static void autoFill(FormView formView, final String tableName) {
        String curTableName = tableName;

        Context context = formView.getContext();
        final CheckErrorRecord record = formView.getForm().getRecord(tableName, 0);

        ConfigManager configManager = ConfigManager.getInstance();
        final TableInfo tableInfo = configManager.getTable(curTableName);

        LayerFieldSet fieldSet = tableInfo.getLayerFields();

        String lockState = fieldSet.getLockState();
        boolean isLocked = !TextUtils.isEmpty(lockState) && lockState.equals("1");
        if (isLocked) {
            DialogHelper.getInstance().showMessage(context, "属性已锁定，无法获取自动填写属性值!");
            return;
        }

        final List<FieldItem> fieldLocations = fieldSet.getAutoFillFields();
        if (fieldLocations == null || fieldLocations.size() <= 0) {
            DialogHelper.getInstance().showMessage(context, "请在高级设置中配置属性自动填写！");
            return;
        }

        // The snapshot must be taken before the task runs, because the processors change the
        // form's own record object, which is the one put into the list.
        final CheckErrorRecord originalRecord = new CheckErrorRecord(curTableName);
        originalRecord.copyFrom(record);

        final String ft = curTableName;
        TaskCallback taskCallback = new TaskCallback() {

            @Override
            public Object compute() {
                MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

                List<CheckErrorRecord> records = new ArrayList<>();
                records.add(record);

                // Default values are computed first and validation runs second, both in mode 0, on
                // the same one-element list.
                DefaultValueProcessor defaultValueProcessor = new DefaultValueProcessor();
                defaultValueProcessor.setMode(0);
                defaultValueProcessor.process(mapControl, tableInfo, records);

                ValidationProcessor validationProcessor = new ValidationProcessor();
                validationProcessor.setMode(0);
                validationProcessor.process(mapControl, tableInfo, records);

                return records.get(0);
            }

            @Override
            public void onDismissed(Context context) {
            }

            // A non-null result opens the field selection dialog with the snapshot and the
            // recomputed record; the callback returns false.
            @Override
            public boolean onResult(Context context, Object result) {
                CheckErrorRecord updateRecord = (CheckErrorRecord) result;
                if (updateRecord != null)
                    showAutoFillFieldsDialog(formView, ft, fieldLocations, originalRecord, updateRecord);

                return false;
            }
        };

        // The processing runs through LoadingTask with the load_data message; compute's result
        // reaches onResult.
        new LoadingTask(context, R.string.load_data, false, taskCallback).execute();
    }

    /**
     * The adapter lists the auto-fill fields with their original and recomputed values; the
     * layout's own cancel and confirm views handle the choice.
     */
    private static void showAutoFillFieldsDialog(final FormView formView, final String pickDataTableName,
                                                 final List<FieldItem> fieldLocations,
                                                 final CheckErrorRecord originalRecord, final CheckErrorRecord updateRecord) {
        final Context m_context = formView.getContext();

        // This is the same row 0 object the processors modified, so it already holds every
        // recomputed value until a button resolves it.
        final CheckErrorRecord record = formView.getForm().getRecord(pickDataTableName, 0);

        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        View dialogView = layoutInflater.inflate(
                R.layout.dialog_detail_auto_fill_fields_listview, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.listview_dialog_content);
        final AutoFillAdapter adapter = new AutoFillAdapter(m_context, fieldLocations);
        adapter.setRecords(originalRecord, updateRecord);
        adapter.refreshItems();
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setView(dialogView);
        builder.setTitle("重新获取了可自动获取属性的字段，请选择要更新的字段项");
        // Empty button labels keep the builder's own buttons from showing, leaving the layout's
        // buttons as the only controls.
        builder.setPositiveButton("", null);
        builder.setNegativeButton("", null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                // Cancel puts every snapshot value back into the form record, undoing all
                // recomputed fields, and redraws the form without saving.
                record.copyFrom(originalRecord.getFieldValues());
                formView.refresh();

                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.dialog_sure).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                // Only ticked fields take their recomputed value into the snapshot. E.g. with A
                // and B recomputed and only A ticked, the saved record has the new A and the old
                // B.
                List<FieldItem> fieldItems = adapter.getSelectedItems();
                for (FieldItem fieldItem : fieldItems) {
                    String name = fieldItem.getName();
                    String value = updateRecord.getValue(name);
                    originalRecord.setValue(name, value);
                }

                // The merged snapshot overwrites the form record before saving, so unticked fields
                // revert to their original values.
                record.copyFrom(originalRecord.getFieldValues());
                record.save();

                DialogHelper.getInstance().showMessage(formView.getContext(), "可自动获取属性的字段值更新成功！");
                // After saving, only the auto-fill fields are redrawn on the form.
                applyFieldAction(formView, pickDataTableName, "自动填写");

                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the result lines in a list dialog; fields is the array from AreaLengthHelper.calculate
     * that is applied on confirm.
     */
    private static void showAreaLengthResult(final FormView formView, final String pickDataTableName,
                                             final String[] fields, String[] results) {
        final Context m_context = formView.getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(m_context);
        View dialogView = layoutInflater.inflate(
                R.layout.dialog_content_listview, null);
        ((ListView) dialogView.findViewById(R.id.listview_dialog_content))
                .setAdapter(new ArrayAdapter<String>(m_context,
                        R.layout.dialog_tv_item, results));

        DialogHelper.showViewDialogWithTitle(m_context, dialogView, "获取小班图形面积/长度", new DialogHelper.SafeClickListener() {

            @Override
            public void onClickListener_try(View dialogOverallView, Dialog dialog) {
                // Each button dismisses the dialog first; only dialog_sure writes anything.
                dialog.dismiss();
                int id = dialogOverallView.getId();
                switch (id) {
                    case R.id.dialog_sure:
                        final CheckErrorRecord record = formView.getForm()
                                .getRecord(pickDataTableName, 0);
                        // Writes the computed area and length from the array into the form's row
                        // 0, saves it, then refreshes both fields through the area key.
                        AreaLengthHelper.apply(record, fields);
                        record.save();

                        applyFieldAction(formView, pickDataTableName, "获取面积");
                        break;

                    default:
                        break;
                }
            }
        });
    }

}
