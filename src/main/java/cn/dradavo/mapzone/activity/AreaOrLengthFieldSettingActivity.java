/*
 * Lets the user pick which attribute field of a named map layer gets a computed area or length, in
 * which unit, and with which calculation scheme and projection. onInitialize reads the setting
 * type (0 area, 1 length, default 1) and the layer name from the intent. It then runs
 * loadLayerFields to fill the field list, the stored settings and the scheme options, and after
 * that initView builds the views from that state. Area and length keep parallel state fields, and
 * settingType decides which set each method reads or writes. On confirm, the choice is checked
 * against the layer's other auto-fill fields and validated, then sent as a local broadcast holding
 * field, unit, scheme number and scheme code.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.CountCaseAdapter;
import cn.dradavo.mapzone.adapter.FieldListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TableNameBean;
import cn.dradavo.mapzone.common2.AppConfig;

import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.base.data.field.FieldSetting;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.CheckedChangeListener;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;

/**
 * Hooks into the title-bar base activity through onInitialize, isBackIntercepted and canRetry.
 */
public class AreaOrLengthFieldSettingActivity extends MzTitleBarActivity {


    /**
     * Intent extra keys: the first carries the int setting type (0 area, 1 length), the second the
     * layer name looked up in the application's map.
     */
    public static String SETTING_CODE_KEY = "settingcodekey";
    public static String SETTING_LAYER_KEY = "settinglayerkey";

    // region 显示方案相关控件
    TextView countCaseText;
    /**
     * Scheme texts offered for this layer. A scheme's number is its index plus one, so this order
     * must match the cases in resolveCaseCode and getCountCaseName.
     */
    ArrayList<String> countCaseOptions;
    /**
     * Projection chosen for scheme 1, held separately for area and length; loadLayerFields also
     * restores it from a stored case code that is a projection code.
     */
    private CoordinateSystem areaProjection;
    private CoordinateSystem lengthProjection;
    TextView projectionText;
    // endregion

    private ArrayList<TableNameBean> tableNames;
    /**
     * Stored auto-fill settings of the layer; when null, loadLayerFields empties all state and
     * adds no fields to the list.
     */
    private LayerFieldInfo layerFieldInfo;
    private FieldListAdapter<TableNameBean> fieldAdapter;

    private String layerName;
    CoordinateSystem layerCoordinateSystem;
    private int settingType;  // 1 长度 0:面积
    /**
     * Summary text as first shown; back and retry compare it with the current summary to decide
     * whether to ask before discarding.
     */
    private String initialValue;

    private RadioGroup unitGroup;
    private ListView fieldListView;
    private EditText valueEdit;
    /**
     * Position in the filtered field list shown by fieldAdapter, or -1 when no field is selected.
     */
    private int selectedFieldIndex = -1;

    /**
     * selectUnit indexes these arrays by radio position; the group has three buttons, and length
     * uses only the first two.
     */
    private String[] areaUnits = {"平方米", "亩", "公顷"};
    private String[] lengthUnits = {"米", "公里"};

    /**
     * Current field and unit choices; these exact values go into the broadcast list.
     */
    private String areaUnit = "";
    private String lengthUnit = "";
    private String areaField = "";
    private String lengthField = "";

    /**
     * CountCase fields hold the scheme number as a string "1" to "5"; CaseCode fields hold what
     * resolveCaseCode returned for it.
     */
    String areaCountCase = "";
    String areaCaseCode = "";

    String lengthCountCase = "";
    String lengthCaseCode = "";
    String selectedCountCase = "";
    /**
     * Set by resolveCaseCode and true only after scheme 1; initView disables the projection view
     * when it is false.
     */
    private boolean projectionEditable = false;

    /**
     * Clears the scheme number and code of the current type and puts back the "点击选择" prompt, which
     * confirmSelection and buildResultList treat as unset; the chosen projection objects are kept.
     */
    private void resetCaseViews() {
        RunLogger.log("");
        if (settingType == 0) {
            areaCountCase = "";
            areaCaseCode = "";
            countCaseText.setText("点击选择");
            projectionText.setText("点击选择");
        } else if (settingType == 1) {
            lengthCountCase = "";
            lengthCaseCode = "";
            countCaseText.setText("点击选择");
            projectionText.setText("点击选择");
        }
    }

    /**
     * Empties field, unit and summary for the current type; an empty summary no longer equals
     * initialValue, so leaving afterwards asks before discarding.
     */
    private void clearValueViews() {
        if (settingType == 0) {
            areaUnit = "";
            areaField = "";
            valueEdit.setText("");
        } else if (settingType == 1) {
            lengthUnit = "";
            lengthField = "";
            valueEdit.setText("");
        }
    }

    /**
     * Labels the three buttons and checks the one equal to the stored unit; an empty or unknown
     * unit leaves all unchecked. It runs before the change listener is attached, so these checks
     * do not call selectUnit.
     */
    private void initAreaUnitRadios() {
        RunLogger.log("");
        for (int i = 0; i < areaUnits.length; i++) {
            RadioButton radioButton = (RadioButton) unitGroup.getChildAt(i);
            radioButton.setText(areaUnits[i]);
            radioButton.setChecked(areaUnit.equals(areaUnits[i]));
        }
    }

    /**
     * resultType 0 (the default) means no clash; 1 to 5 tell applyConflictChoice which other
     * setting already uses the field, and message is the question shown to the user.
     */
    class ConflictResult {
        int resultType;
        String message;
    }

    /**
     * Shared by the scheme text and the projection text; the view id picks which dialog opens.
     */
    SafeClickListener clickListener =
            new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    int id = v.getId();
                    if (id == R.id.count_case) {
                        setActionInfo("设置计算方案");
                        showCountCaseDialog();
                    } else if (id == R.id.projection_coordinate_system) {
                        // 投影坐标系
                        setActionInfo("设置投影坐标系");
                        showProjectionDialog();
                    }
                }
            };

    /**
     * Stores the picked system as the projection of the current type and shows its name. The case
     * code is not recomputed here; the new projection is read when buildResultList calls
     * resolveCaseCode on save.
     */
    public void showProjectionDialog() {
        cn.dradavo.mapzone.wiget.CoordinateSelectDialog coordinateSelectDialog = new cn.dradavo.mapzone.wiget.CoordinateSelectDialog(this);
        coordinateSelectDialog.show();
        coordinateSelectDialog.setOnCoordinateSelectedListener(new cn.dradavo.mapzone.wiget.CoordinateSelectDialog.OnCoordinateSelectedListener() {
            @Override
            public void onCoordinateSelected(CoordinateSystem coordinateSystem) {
                // A null pick shows a message and leaves the previous projection and text
                // unchanged.
                if (coordinateSystem != null) {
                    String projectionname = coordinateSystem.getName();
                    projectionText.setText(projectionname);
                    if (settingType == 1) {
                        lengthProjection = coordinateSystem;
                    } else {
                        areaProjection = coordinateSystem;
                    }
                } else {
                    DialogHelper.getInstance().showTitledMessage(AreaOrLengthFieldSettingActivity.this,
                            context.getResources().getString(R.string.app_name), "没有选择坐标系");
                }
            }
        });
    }

    /**
     * Reads the layer's coordinate system, stored settings and fields, and builds the scheme
     * options. It must run before initView, which reads countCaseOptions and the values set here.
     */
    private void loadLayerFields() {
        FeatureLayer featureLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap().getLayer(layerName);
        layerCoordinateSystem = featureLayer.getSpatialReference();
        TableInfo tableInfo = featureLayer.getTableInfo();
        tableNames = new ArrayList<TableNameBean>();
        layerFieldInfo = tableInfo.getLayerFieldInfo();
        // No stored settings: every field, unit and scheme value starts empty.
        if (layerFieldInfo == null) {
            areaField = "";
            lengthField = "";
            areaUnit = "";
            lengthUnit = "";
            areaCountCase = "";
            areaCaseCode = "";
            lengthCountCase = "";
            lengthCaseCode = "";
        } else {
            if (settingType == 1) {
                FieldSetting setting = layerFieldInfo.getLengthSetting();
                lengthCountCase = setting.getCountCase();
                lengthCaseCode = setting.getCaseCode();
                // A stored code that is non-empty and not "3", "6" or "4" (the codes schemes 2, 3
                // and 4 produce) is parsed as a projection code for scheme 1; a non-numeric code
                // would throw here.
                if (!TextUtils.isEmpty(lengthCaseCode)
                        && !lengthCaseCode.equals("3")
                        && !lengthCaseCode.equals("6")
                        && !lengthCaseCode.equals("4")) {
                    lengthProjection = CoordinateSystem.fromCode(Integer.parseInt(lengthCaseCode));
                }
                // The code read above only restores the projection; the code kept comes from the
                // stored scheme number. The call also sets the projection text and
                // projectionEditable.
                lengthCaseCode = resolveCaseCode(lengthCountCase);
                lengthField = setting.getFieldName();
                lengthUnit = setting.getUnit();
                areaField = layerFieldInfo.getLengthSetting().getFieldName();
            } else {
                FieldSetting setting = layerFieldInfo.getAreaSetting();
                areaCountCase = setting.getCountCase();
                areaCaseCode = setting.getCaseCode();
                if (!TextUtils.isEmpty(areaCaseCode)
                        && !areaCaseCode.equals("3")
                        && !areaCaseCode.equals("6")
                        && !areaCaseCode.equals("4")) {
                    areaProjection = CoordinateSystem.fromCode(Integer.parseInt(areaCaseCode));
                }
                areaCaseCode = resolveCaseCode(areaCountCase);
                areaField = setting.getFieldName();
                areaUnit = setting.getUnit();
                lengthField = layerFieldInfo.getLengthSetting().getFieldName();
            }

            // visibleIndex counts only fields that addFieldIfValid keeps, so selectedFieldIndex
            // matches an adapter position.
            int visibleIndex = 0;
            for (FieldInfo fieldInfo : tableInfo.getFields()) {
                if (addFieldIfValid(fieldInfo, visibleIndex)) {
                    visibleIndex++;
                }
            }
        }
        // Options depend on the layer's system: code 1000000 gets one option; a projected system
        // gets four when its code is in getProjectionCodes, otherwise five including the band
        // scheme; any other system gets three.
        countCaseOptions = new ArrayList<>();
        if (layerCoordinateSystem.getCode() == 1000000) {
            // With this single option the index gives number "1", but resolveCaseCode forces
            // scheme "4" for this layer code.
            countCaseOptions.add("使用图层坐标系计算");
        } else if (layerCoordinateSystem.isProjected()) {
            ArrayList<String> allowedCodes = getProjectionCodes();
            if (allowedCodes.contains("" + layerCoordinateSystem.getCode())) {
                countCaseOptions.add("方案1：指定投影坐标系计算");
                countCaseOptions.add("方案2：使用3度分带方式且跨带时分带计算");
                countCaseOptions.add("方案3：使用6度分带方式且跨带时分带计算");
                countCaseOptions.add("方案4：使用图层坐标系计算");
            } else {
                countCaseOptions.add("方案1：指定投影坐标系计算");
                countCaseOptions.add("方案2：使用3度分带方式且跨带时分带计算");
                countCaseOptions.add("方案3：使用6度分带方式且跨带时分带计算");
                countCaseOptions.add("方案4：使用图层坐标系计算");
                countCaseOptions.add("方案5：使用图层分带方式且跨带时分带计算");
            }
        } else {
            countCaseOptions.add("方案1：指定投影坐标系计算");
            countCaseOptions.add("方案2：使用3度分带方式且跨带时分带计算");
            countCaseOptions.add("方案3：使用6度分带方式且跨带时分带计算");
        }
    }

    /**
     * Labels only two buttons; the third is made INVISIBLE, which hides it but keeps its space in
     * the layout.
     */
    private void initLengthUnitRadios() {
        RunLogger.log("");
        for (int i = 0; i < lengthUnits.length; i++) {
            RadioButton radioButton = (RadioButton) unitGroup.getChildAt(i);
            radioButton.setText(lengthUnits[i]);
            radioButton.setChecked(lengthUnit.equals(lengthUnits[i]));
        }
        // 隐藏第三个单位选项
        unitGroup.getChildAt(2).setVisibility(View.INVISIBLE);
    }

    /**
     * Tapping a new row stores its field name and moves the highlight. Tapping the selected row
     * again does nothing, so deselection only happens through clear.
     */
    private void bindFieldListListener() {
        RunLogger.log("");
        fieldListView.setOnItemClickListener(
                new ItemClickListener() {
                    @Override
                    public void onItemClick_try(
                            AdapterView<?> parent, View view, int position, long id) {
                        setActionInfo("获取面积或长度设置字段");
                        if (selectedFieldIndex != position) {
                            selectedFieldIndex = position;
                            setFieldName(fieldAdapter.getItem(position).getTableName());
                            fieldAdapter.setSelectedPosition(selectedFieldIndex);
                            fieldAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Codes are strings because the caller tests membership with "" plus the layer code.
     */
    private ArrayList<String> getProjectionCodes() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("900913");
        list.add("3395");
        list.add("3857");
        list.add("102100");
        list.add("102113");
        list.add("54004");
        return list;
    }

    /**
     * When scheme, projection, field and unit are all unset, it broadcasts the empty choice and
     * closes. Otherwise it checks, in order, field, unit (both a checked radio and a stored unit),
     * scheme and projection, and shows the first one missing. Example: a field but no unit shows
     * "请选择单位！".
     */
    private void confirmSelection() {
        String selectedFieldName = "";
        String selectedUnit = "";
        if (settingType == 0) {
            selectedFieldName = areaField;
            selectedUnit = areaUnit;
        } else {
            selectedFieldName = lengthField;
            selectedUnit = lengthUnit;
        }
        String selectedCountCaseName = countCaseText.getText().toString().trim();
        String selectedCountCaseProjection = projectionText.getText().toString().trim();
        if ((TextUtils.isEmpty(selectedCountCaseName)
                        || selectedCountCaseName.equalsIgnoreCase("点击选择"))
                && (TextUtils.isEmpty(selectedCountCaseProjection)
                        || selectedCountCaseProjection.equalsIgnoreCase("点击选择"))
                && TextUtils.isEmpty(selectedFieldName)
                && TextUtils.isEmpty(selectedUnit)) {
            broadcastResult();
            finish();
        } else if (TextUtils.isEmpty(selectedFieldName)) {
            String fieldType = settingType == 0 ? "面积" : "长度";
            DialogHelper.getInstance()
                    .showMessage(context, "请选择" + fieldType + "字段！");
        } else if (unitGroup.getCheckedRadioButtonId() == -1 || TextUtils.isEmpty(selectedUnit)) {
            DialogHelper.getInstance().showMessage(context, "请选择单位！");
        } else if (TextUtils.isEmpty(selectedCountCaseName)
                || selectedCountCaseName.equals("点击选择")) {
            DialogHelper.getInstance().showMessage(context, "请选择计算方案！");
        } else if (TextUtils.isEmpty(selectedCountCaseProjection)
                || selectedCountCaseProjection.equals("点击选择")) {
            DialogHelper.getInstance().showMessage(context, "请选择投影坐标系！");
        } else {
            broadcastResult();
            finish();
        }
    }

    /**
     * The action string is also the extra key, so a receiver must register for "面积" or "长度".
     * LocalBroadcastManager delivers only inside this app process.
     */
    private void broadcastResult() {
        reportMessage("保存设置的面积Or长度信息");
        String broadcastAction = "";
        if (settingType == 0) {
            broadcastAction = "面积";
        } else {
            broadcastAction = "长度";
        }
        ArrayList<String> settingValues = buildResultList(broadcastAction);
        Intent resultIntent = new Intent(broadcastAction);
        resultIntent.putStringArrayListExtra(broadcastAction, settingValues);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Preselects the stored scheme number minus one, for example "2" gives row 1 and an empty
     * number gives -1. On OK it shows the chosen text and recomputes the case code from its
     * position.
     */
    private void showCountCaseDialog() {
        View dialogView =
                LayoutInflater.from(this)
                        .inflate(R.layout.area_length_choese_count_case_layout, null);
        ListView listView = dialogView.findViewById(R.id.count_case_list);
        CountCaseAdapter countCaseAdapter = new CountCaseAdapter(this, countCaseOptions);
        if (settingType == 1) {
            countCaseAdapter.selectedIndex = TextUtils.isEmpty(lengthCountCase) ? -1 : Integer.valueOf(lengthCountCase) - 1;
        } else {
            countCaseAdapter.selectedIndex = TextUtils.isEmpty(areaCountCase) ? -1 : Integer.valueOf(areaCountCase) - 1;
        }
        listView.setAdapter(countCaseAdapter);
        listView.setOnItemClickListener(countCaseAdapter.createItemClickListener());

        DialogHelper.getInstance()
                .showViewDialogWithTitle(
                        this,
                        dialogView,
                        AppConfig.appName,
                        new DialogHelper.SafeClickListener() {

                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                setActionInfo("获取计算方案");
                                selectedCountCase = countCaseAdapter.getSelectedCountCase();
                                countCaseText.setText(selectedCountCase);
                                // Text not found in the options gives index -1, so number "0",
                                // which matches no case and yields an empty code.
                                int selectedIndex = countCaseOptions.indexOf(selectedCountCase);
                                dialog.dismiss();
                                if (settingType == 1) {
                                    lengthCaseCode = resolveCaseCode(selectedIndex + 1 + "");
                                } else {
                                    areaCaseCode = resolveCaseCode(selectedIndex + 1 + "");
                                }
                            }
                        });
    }

    /**
     * Any button dismisses the dialog; only a button other than cancel also closes the activity.
     */
    private void confirmDiscard() {
        DialogHelper.showCancelableMessage(
                this,
                AppConfig.appName,
                "是否放弃修改",
                false,
                new DialogHelper.SafeClickListener() {

                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {

                        dialog.dismiss();
                        int id = view.getId();
                        if (id == R.id.dialog_cancel) return;
                        finish();
                    }
                });
    }

    /**
     * Builds every view from the state loadLayerFields left, so it must run after it.
     */
    private void initView() {
        RunLogger.log("");
        fieldListView = (ListView) findViewById(R.id.arealen_lv);
        valueEdit = (EditText) findViewById(R.id.arealen_valuetext);
        if (settingType == 0) {
            valueEdit.setText("字段:" + areaField + "；单位:" + areaUnit);
        } else {
            valueEdit.setText("字段:" + lengthField + "；单位:" + lengthUnit);
        }

        // Captured after the summary is built, so it reflects the loaded field and unit.
        initialValue = valueEdit.getText().toString();

        RunLogger.log("初始化LVForbidStrideBoundaryAdapter");
        // The adapter starts with the position found while filtering fields.
        fieldAdapter = new FieldListAdapter<>(this, tableNames, selectedFieldIndex);
        fieldListView.setAdapter(fieldAdapter);
        unitGroup = (RadioGroup) findViewById(R.id.arealen_unit);
        // Radios are set up before the listener below is attached, so their initial checks change
        // no state.
        if (settingType == 1) {
            initLengthUnitRadios();
        } else {
            initAreaUnitRadios();
        }
        unitGroup.setOnCheckedChangeListener(
                new CheckedChangeListener() {
                    @Override
                    public void onCheckedChanged_try(RadioGroup group, int checkedId) throws Exception {
                        // The three radio ids map to unit positions 0, 1 and 2.
                        if (checkedId == R.id.arealen_unit1) {
                            setActionInfo("设置面积或长度单位为平方米");
                            selectUnit(0);
                        } else if (checkedId == R.id.arealen_unit2) {
                            setActionInfo("设置面积或长度单位为亩");
                            selectUnit(1);
                        } else if (checkedId == R.id.arealen_unit3) {
                            setActionInfo("设置面积或长度单位为公顷");
                            selectUnit(2);
                        }
                    }
                });
        countCaseText = findViewById(R.id.count_case);
        countCaseText.setOnClickListener(clickListener);
        LinearLayout projectionLayout = findViewById(R.id.projection_coordinate_system_ll);
        projectionText = findViewById(R.id.projection_coordinate_system);
        projectionText.setOnClickListener(clickListener);
        // projectionEditable was already set when loadLayerFields called resolveCaseCode, so the
        // view stays disabled unless scheme 1 was restored.
        if (!projectionEditable) {
            projectionText.setFocusable(false);
            projectionText.setClickable(false);
        }

        // An empty stored number matches no case in getCountCaseName, so the text starts empty.
        if (settingType == 1) {
            countCaseText.setText(getCountCaseName(lengthCountCase));
        } else {
            countCaseText.setText(getCountCaseName(areaCountCase));
        }

        // Confirm first checks the chosen field against the layer's other auto-fill fields. With
        // no clash it goes straight to confirmSelection. With a clash it asks; "确定" clears the
        // other setting's field and then confirms, and "取消" only dismisses.
        addTextMenuItem(
                "确定",
                new SafeClickListener() {
                    @Override
                    public void onClick_try(View view) {
                        final String selectedFieldName =
                                settingType == 0 ? areaField : lengthField;
                        final ConflictResult conflict = checkFieldConflict(selectedFieldName);
                        if (conflict.resultType == 0) {
                            setActionInfo("获取面积或长度保存数据");
                            confirmSelection();
                            return;
                        }
                        DialogHelper.getInstance()
                                .showMessageWithButtons(
                                        AreaOrLengthFieldSettingActivity.this,
                                        AppConfig.appName,
                                        conflict.message,
                                        "取消",
                                        "确定",
                                        new DialogHelper.SafeClickListener() {

                                            @Override
                                            public void onClickListener_try(View view, Dialog dialog) {
                                                int id = view.getId();
                                                if (id == R.id.dialog_sure) {
                                                    applyConflictChoice(conflict);
                                                    confirmSelection();
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                    }
                });
    }

    /**
     * Called from the list click; updates the current type's field and redraws the summary with
     * the current unit.
     */
    private void setFieldName(String fieldName) {
        if (settingType == 0) {
            areaField = fieldName;
            valueEdit.setText("字段:" + areaField + " ；单位:" + areaUnit);
        } else if (settingType == 1) {
            lengthField = fieldName;
            valueEdit.setText("字段:" + lengthField + " ；单位:" + lengthUnit);
        }
    }

    /**
     * Maps a scheme number to the stored code and, as a side effect, updates the projection view
     * and projectionEditable. Scheme 1 returns the chosen projection code or "" if none; 2 returns
     * "3"; 3 returns "6"; 4 returns "4"; 5 returns the band name of the layer code. Any other
     * number returns "".
     */
    private String resolveCaseCode(String selectedCountCaseNumber) {
        RunLogger.log("");
        // For this layer code every scheme number is treated as scheme 4.
        if (layerCoordinateSystem.getCode() == 1000000) {
            selectedCountCaseNumber = "4";
        }
        // Looked up by id instead of the projectionText field because loadLayerFields calls this
        // before initView assigns that field.
        TextView coordinateView = findViewById(R.id.projection_coordinate_system);
        // Prefix for the band texts: the name of the layer's geographic system with "经纬度" removed,
        // followed for example by "3度分带(加分带)" in scheme 2.
        String projectionName = formatProjectionName(layerCoordinateSystem.getGeographicSystem().getCode() + "");
        projectionName = projectionName.replace("经纬度", "");
        String result = "";
        switch (selectedCountCaseNumber) {
            case "1":
                result = "";
                projectionEditable = true;
                if (settingType == 1) {
                    coordinateView.setFocusable(true);
                    coordinateView.setClickable(true);
                    if (lengthProjection != null) {
                        result = lengthProjection.getCode() + "";
                        coordinateView.setText(formatProjectionName(lengthProjection.getCode() + ""));
                    } else {
                        coordinateView.setText("点击选择");
                    }
                } else {
                    coordinateView.setFocusable(true);
                    coordinateView.setClickable(true);
                    if (areaProjection != null) {
                        result = areaProjection.getCode() + "";
                        coordinateView.setText(formatProjectionName(areaProjection.getCode() + ""));
                    } else {
                        coordinateView.setText("点击选择");
                    }
                }
                break;
            case "2":
                result = "3";
                projectionEditable = false;
                coordinateView.setFocusable(false);
                coordinateView.setClickable(false);
                coordinateView.setText(projectionName + "3度分带(加分带)");
                break;
            case "3":
                result = "6";
                projectionEditable = false;
                coordinateView.setFocusable(false);
                coordinateView.setClickable(false);
                coordinateView.setText(projectionName + "6度分带(加分带)");
                break;
            case "4":
                result = "4";
                projectionEditable = false;
                coordinateView.setFocusable(false);
                coordinateView.setClickable(false);
                coordinateView.setText(formatProjectionName(layerCoordinateSystem.getCode() + ""));
                break;
            case "5":
                projectionEditable = false;
                coordinateView.setFocusable(false);
                coordinateView.setClickable(false);
                String bandName = CoordinateSystem.getBandName(layerCoordinateSystem.getCode()).toString();
                result = bandName;
                coordinateView.setText(projectionName + bandName + "度分带(加分带)");
                break;
        }
        return result;
    }

    /**
     * Takes the scheme number from the shown scheme text, not from the stored number. Example:
     * text equal to countCaseOptions.get(2) gives "3" and code "6". The prompt text becomes "",
     * whose index -1 gives "0" and an empty code. The list is always field, unit, scheme number,
     * code.
     */
    private ArrayList<String> buildResultList(String broadcastAction) {
        String selectedCountCaseName = countCaseText.getText().toString().trim();
        if (TextUtils.isEmpty(selectedCountCaseName)
                || selectedCountCaseName.equals("点击选择")) {
            selectedCountCaseName = "";
        }
        ArrayList<String> list = new ArrayList<String>();
        int selectedIndex = countCaseOptions.indexOf(selectedCountCaseName);
        String selectedCountCaseCode = selectedIndex + 1 + "";
        String selectedCountCaseProjection = resolveCaseCode(selectedCountCaseCode);
        if (broadcastAction.equals("面积")) {
            list.add(areaField);
            list.add(areaUnit);
            list.add(selectedCountCaseCode);
            list.add(selectedCountCaseProjection);
        } else {
            list.add(lengthField);
            list.add(lengthUnit);
            list.add(selectedCountCaseCode);
            list.add(selectedCountCaseProjection);
        }
        return list;
    }

    /**
     * Blanks the clashing field in the in-memory layer settings so the chosen field is used only
     * here; type 0 changes nothing.
     */
    private void applyConflictChoice(ConflictResult conflict) {
        RunLogger.log("");
        if (layerFieldInfo == null) {
            return;
        }
        int resultType = conflict.resultType;
        if (resultType == 1) {
            layerFieldInfo.getAreaSetting().setFieldName("");
        } else if (resultType == 2) {
            layerFieldInfo.getLengthSetting().setFieldName("");
        } else if (resultType == 3) {
            layerFieldInfo.getCoordinateFieldInfo().setXFieldName("");
        } else if (resultType == 4) {
            layerFieldInfo.getCoordinateFieldInfo().setYFieldName("");
        } else if (resultType == 5) {
            layerFieldInfo.getCoordinateFieldInfo().setZFieldName("");
        }
    }

    /**
     * Skips five system fields, compared case-insensitively. It records the visible index when the
     * name equals the current field (case-sensitive) and returns whether a row was added so the
     * caller advances its index.
     */
    private boolean addFieldIfValid(FieldInfo fieldInfo, int visibleIndex) {
        RunLogger.log("");
        if (fieldInfo.fieldName.equalsIgnoreCase("MZAREA")
                || fieldInfo.fieldName.equalsIgnoreCase("MZLENGTH")
                || fieldInfo.fieldName.equalsIgnoreCase("PK_UID")
                || fieldInfo.fieldName.equalsIgnoreCase("MZGUID")
                || fieldInfo.fieldName.equalsIgnoreCase("EXTBLOB")) {
            return false;
        }
        if (settingType == 0) {
            if (fieldInfo.fieldName.equals(areaField)) {
                selectedFieldIndex = visibleIndex;
            }
        } else if (settingType == 1) {
            if (fieldInfo.fieldName.equals(lengthField)) {
                selectedFieldIndex = visibleIndex;
            }
        }
        TableNameBean tableNameBean = new TableNameBean();
        tableNameBean.setTableName(fieldInfo.fieldName);
        tableNameBean.setTableAliasName(fieldInfo.aliasName);
        tableNames.add(tableNameBean);
        return true;
    }

    /**
     * An empty name never clashes. The area setting is checked only when editing length and the
     * length setting only when editing area, then X, Y and Z coordinate fields; the first
     * case-insensitive match decides the type and message.
     */
    private ConflictResult checkFieldConflict(String selectedFieldName) {
        RunLogger.log("");
        if (TextUtils.isEmpty(selectedFieldName)) {
            return new ConflictResult();
        }
        FieldSetting areaSetting;
        if (settingType != 0 && (areaSetting = layerFieldInfo.getAreaSetting()) != null) {
            String areaFieldName = areaSetting.getFieldName();
            if (!TextUtils.isEmpty(areaFieldName) && selectedFieldName.equalsIgnoreCase(areaFieldName)) {
                ConflictResult conflict = new ConflictResult();
                conflict.resultType = 1;
                conflict.message = selectedFieldName + "已被自动填写面积使用，是否继续使用这个字段。";
                return conflict;
            }
        }
        FieldSetting lengthSetting;
        if (settingType != 1 && (lengthSetting = layerFieldInfo.getLengthSetting()) != null) {
            String lengthFieldName = lengthSetting.getFieldName();
            if (!TextUtils.isEmpty(lengthFieldName) && selectedFieldName.equalsIgnoreCase(lengthFieldName)) {
                ConflictResult conflict = new ConflictResult();
                conflict.resultType = 2;
                conflict.message = selectedFieldName + "已被自动填写长度使用，是否继续使用这个字段。";
                return conflict;
            }
        }
        CoordinateFieldInfo coordinateFieldInfo = layerFieldInfo.getCoordinateFieldInfo();
        if (coordinateFieldInfo != null) {
            String xFieldName = coordinateFieldInfo.getXFieldName();
            if (!TextUtils.isEmpty(xFieldName) && selectedFieldName.equalsIgnoreCase(xFieldName)) {
                ConflictResult conflict = new ConflictResult();
                conflict.resultType = 3;
                conflict.message = selectedFieldName + "已被自动获取坐标-坐标X使用，是否继续使用这个字段。";
                return conflict;
            }
            String yFieldName = coordinateFieldInfo.getYFieldName();
            if (!TextUtils.isEmpty(yFieldName) && selectedFieldName.equalsIgnoreCase(yFieldName)) {
                ConflictResult conflict = new ConflictResult();
                conflict.resultType = 4;
                conflict.message = selectedFieldName + "已被自动获取坐标-坐标Y使用，是否继续使用这个字段。";
                return conflict;
            }
            String zFieldName = coordinateFieldInfo.getZFieldName();
            if (!TextUtils.isEmpty(zFieldName) && selectedFieldName.equalsIgnoreCase(zFieldName)) {
                ConflictResult conflict = new ConflictResult();
                conflict.resultType = 5;
                conflict.message = selectedFieldName + "已被自动获取坐标-高程使用，是否继续使用这个字段。";
                return conflict;
            }
        }
        return new ConflictResult();
    }

    /**
     * Empty input gives ""; other input is parsed as an int, so non-numeric text throws
     * NumberFormatException.
     */
    private String formatProjectionName(String code) {
        RunLogger.log("");
        if (TextUtils.isEmpty(code)) return "";
        return CoordinateSystem.getNameByCode(Integer.parseInt(code));
    }

    /**
     * Stores a scheme number for the current type; it does not recompute the case code or the
     * texts.
     */
    public void setCountCaseCode(String selectedCountCaseNumber) {
        if (settingType == 1) {
            lengthCountCase = selectedCountCaseNumber;
        } else {
            areaCountCase = selectedCountCaseNumber;
        }
    }

    /**
     * Maps "1" to "5" to the option at index number minus one, for example "2" gives
     * countCaseOptions.get(1); any other string gives "".
     */
    private String getCountCaseName(String code) {
        String name = "";
        RunLogger.log("");
        switch (code) {
            case "1":
                name = countCaseOptions.get(0);
                break;
            case "2":
                name = countCaseOptions.get(1);
                break;
            case "3":
                name = countCaseOptions.get(2);
                break;
            case "4":
                name = countCaseOptions.get(3);
                break;
            case "5":
                name = countCaseOptions.get(4);
                break;
        }
        return name;
    }

    /**
     * Asks before discarding only when the summary differs from initialValue; the return value is
     * false either way.
     */
    @Override
    protected boolean isBackIntercepted() {
        if (!initialValue.equals(valueEdit.getText().toString())) {
            confirmDiscard();
        }
        return false;
    }

    /**
     * A changed summary asks before closing; an unchanged one closes at once.
     */
    @Override
    public boolean canRetry() {
        if (!initialValue.equals(valueEdit.getText().toString())) {
            confirmDiscard();
        } else {
            finish();
        }
        return false;
    }

    /**
     * unitIndex comes from the radio position, so it must be within the current type's unit array.
     */
    private void selectUnit(int unitIndex) {
        RunLogger.log("");
        if (settingType == 0) {
            areaUnit = areaUnits[unitIndex];
            valueEdit.setText("字段:" + areaField + " ；单位:" + areaUnit);
        } else if (settingType == 1) {
            lengthUnit = lengthUnits[unitIndex];
            valueEdit.setText("字段:" + lengthField + " ；单位:" + lengthUnit);
        }
    }

    /**
     * Resets the list highlight and checks the first radio. If that radio was not already checked,
     * this runs selectUnit(0) before clearValueViews empties the unit and field again, and
     * resetCaseViews then puts back the scheme prompts.
     */
    public void clear(View v) {
        RunLogger.log("");
        selectedFieldIndex = -1;
        fieldAdapter.setSelectedPosition(selectedFieldIndex);
        fieldAdapter.notifyDataSetChanged();
        ((RadioButton) unitGroup.getChildAt(0)).setChecked(true);
        clearValueViews();
        resetCaseViews();
    }

    /**
     * Intent values must be read before loadLayerFields, which needs layerName and settingType,
     * and the layout must be set first because resolveCaseCode looks up a view during loading.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_arealength_setting);
        reportMessage("高级设置面积或长度界面初始化");
        settingType = getIntent().getIntExtra(SETTING_CODE_KEY, 1); // 1 长度 0:面积
        layerName = getIntent().getStringExtra(SETTING_LAYER_KEY);
        setTitle((settingType == 1 ? "自动填写长度 (" : "自动填写面积 (") + layerName + ")");
        loadLayerFields();
        initView();
        bindFieldListListener();
    }
}
