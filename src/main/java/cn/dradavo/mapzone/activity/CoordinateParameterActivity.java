/*
 * Provides the screen for saving, listing and deleting three-value datum shifts (dx, dy, dz)
 * between the 54参数, 80参数, 2000参数 and WGS84 datums. Everything is kept in AppSettings under three
 * kinds of key. GPSCANSHUSETTINGNAME holds a ":"-joined index of field names, each field name
 * holds a serialized GPSCoordinateParameterBean, and the five keys 54参数, 80参数, 54-80参数, 54-2000参数
 * and 80-2000参数 each hold the field name of the active entry of that kind. onInitialize runs
 * loadSavedParameters, which splits the stored entries into five lists, and then initView binds
 * one adapter per list. The add menu opens showEditDialog, whose save button runs validateInput
 * and saveParam; saveParam writes the entry, may register it with CoordinateSystem, and then
 * reloads and refreshes the lists.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.GpsParamAdapter;
import cn.dradavo.mapzone.adapter.Param54To80Adapter;
import cn.dradavo.mapzone.adapter.Param54To2000Adapter;
import cn.dradavo.mapzone.adapter.Param80To2000Adapter;
import cn.dradavo.mapzone.adapter.Wgs54ParamAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.common2.AppConfig;
import lib.core.base.kit.app.common.format.FormatUtils;
import cn.dradavo.mapzone.project.PopupUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SpinnerItemListener;
import com.calvira.dradavo.view.DialogHelper;

import app.geometry.crs.CoordinateSystem;
import geo.map.sdk.core.base.model.geometry.crs.TransformMethod;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * GNSS坐标转换参数设置界面
 */
public class CoordinateParameterActivity extends MzTitleBarActivity {

    // 源坐标系名称
    private String sourceName = "请选择";
    // 目标坐标系名称
    private String targetName = "请选择";
    /**
     * Name box of the open dialog; it is rebound each time bindDialogViews inflates a dialog, and
     * saveParam reads it.
     */
    private EditText nameEdit;
    // 已保存的参数名称
    private String[] savedNames;
    // gps参数转换设置实体类的集合
    private ArrayList<GPSCoordinateParameterBean> settingBeans = new ArrayList<>();
    // 按转换类型分组的已保存参数
    private ArrayList<GPSCoordinateParameterBean> p54ToWgs84;
    /**
     * Each group list holds the entries whose field name starts with that source/target pair.
     * loadSavedParameters replaces all five with new instances, so refreshLists must pass them to
     * the adapters again through setItems.
     */
    private ArrayList<GPSCoordinateParameterBean> p80ToWgs84;
    private ArrayList<GPSCoordinateParameterBean> p54To80;
    private ArrayList<GPSCoordinateParameterBean> p54To2000;
    private ArrayList<GPSCoordinateParameterBean> p80To2000;

    /**
     * Assigned in onInitialize; deleteParam, saveParam and validateInput all read it, so none of
     * them may run before initialization.
     */
    public AppSettings settings;

    // 参数输入框
    private EditText dxEdit, dyEdit, dzEdit, daEdit, dfEdit;
    // 源坐标系srid，目标坐标系srid
    private String sourceSrid = "", targetSrid = "";
    /**
     * Copied from nameEdit at the start of saveParam and passed to setData as the entry's name.
     */
    private String settingName;

    /**
     * One spinner picks both datums at once; positions 1 to 5 follow the order of sourceItems, and
     * position 0 is the 请选择 placeholder.
     */
    private Spinner sourceSpinner;

    /**
     * The order matters: the spinner position becomes selectedIndex, and setSridByIndex turns that
     * index into the SRID pair.
     */
    private ArrayList<String> sourceItems;

    /**
     * 0 means no pair has been chosen yet, and setSridByIndex then leaves the SRID fields
     * unchanged.
     */
    private int selectedIndex = 0;

    /**
     * Holds the single item 五参数; its text is saved as the bean's transform mode name.
     */
    private Spinner conversionSpinner;

    private ArrayList<String> conversionItems;

    /**
     * Container for the 54 to WGS84 list; it is visible only while that list has entries.
     */
    private LinearLayout wusiSettingLayout;
    // 54转WGS84参数列表
    private ListView coordinateListView;
    /**
     * Created once in initView; later reloads reach it through setItems.
     */
    private Wgs54ParamAdapter p54ToWgs84Adapter;

    private LinearLayout balingSettingLayout;
    private ListView balingListView;
    private GpsParamAdapter p80ToWgs84Adapter;

    private LinearLayout wusiBalingSettingLayout;
    private ListView wusiBalingListView;
    private Param54To80Adapter p54To80Adapter;

    private LinearLayout wusiLiangqianSettingLayout;
    private ListView wusiLiangqianListView;
    private Param54To2000Adapter p54To2000Adapter;

    private LinearLayout balingLiangqianSettingLayout;
    private ListView balingLiangqianListView;
    private Param80To2000Adapter p80To2000Adapter;

    /**
     * When true, saveParam registers the saved shift with CoordinateSystem right away and then
     * turns this flag and allowDuplicate back off.
     */
    private boolean transformEnabled = false;

    /**
     * When false, validateInput refuses a name whose field-name key already holds a value.
     */
    private boolean allowDuplicate = false;

    /**
     * Joins and splits the field names kept in GPSCANSHUSETTINGNAME.
     */
    private static String separator = ":";

    /**
     * Returns the indexed field names, or null when the index is empty. The length check matters
     * because split drops trailing empty strings, so a stored value of ":" splits into an empty
     * array and also gives null.
     */
    public static String[] loadSavedNames() {
        RunLogger.log("");
        AppSettings settings = AppSettings.getInstance();
        String names = settings.getPreference("GPSCANSHUSETTINGNAME", "");
        if (!TextUtils.isEmpty(names)) {
            String[] array = names.split(separator);
            if (array.length > 0) {
                return array;
            }
        }
        return null;
    }

    /**
     * Looks up the active entry of each kind in a fixed order (54, 80, 54-80, 54-2000, 80-2000).
     * For each kind it first reads the field name kept under the kind key, then the bean string
     * kept under that name. Kinds with no stored value are skipped, so the result has zero to five
     * beans and is never null.
     */
    public static ArrayList<GPSCoordinateParameterBean> loadSavedParams() {
        RunLogger.log("");
        ArrayList<GPSCoordinateParameterBean> paramBeans = new ArrayList<>();
        AppSettings settings = AppSettings.getInstance();
        String p54Name = settings.getPreferenceString("54参数");
        String p54Value = settings.getPreference(p54Name, "");
        if (!TextUtils.isEmpty(p54Value)) {
            paramBeans.add(new GPSCoordinateParameterBean(p54Value));
        }
        String p80Name = settings.getPreferenceString("80参数");
        String p80Value = settings.getPreference(p80Name, "");
        if (!TextUtils.isEmpty(p80Value)) {
            paramBeans.add(new GPSCoordinateParameterBean(p80Value));
        }
        String p54To80Name = settings.getPreferenceString("54-80参数");
        String p54To80Value = settings.getPreference(p54To80Name, "");
        if (!TextUtils.isEmpty(p54To80Value)) {
            paramBeans.add(new GPSCoordinateParameterBean(p54To80Value));
        }

        String p54To2000Name = settings.getPreferenceString("54-2000参数");
        String p54To2000Value = settings.getPreference(p54To2000Name, "");
        if (!TextUtils.isEmpty(p54To2000Value)) {
            paramBeans.add(new GPSCoordinateParameterBean(p54To2000Value));
        }

        String p80To2000Name = settings.getPreferenceString("80-2000参数");
        String p80To2000Value = settings.getPreference(p80To2000Name, "");
        if (!TextUtils.isEmpty(p80To2000Value)) {
            paramBeans.add(new GPSCoordinateParameterBean(p80To2000Value));
        }
        return paramBeans;
    }

    /**
     * Fills the spinner labels in the order that setSridByIndex and the spinner listener expect,
     * then loads the stored entries. onInitialize depends on this order of steps.
     */
    private void initSourceItems() {
        sourceItems = new ArrayList<>();
        sourceItems.add("请选择");
        sourceItems.add("54-80参数");
        sourceItems.add("54参数");
        sourceItems.add("80参数");
        sourceItems.add("54-2000参数");
        sourceItems.add("80-2000参数");
        loadSavedParameters();
    }

    // 输入框内容监听，去掉不在首位的负号
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i0, int i1) {
            // 获取当前有焦点的输入框
            EditText et = getFocusedEditText();

            String inputStr = charSequence.toString();
            // Only the last hyphen is examined, and a lone "-" is allowed. For example, "12-"
            // becomes "12", "1-2" becomes "12", and "-5" is kept because the hyphen is at index 0.
            // Calling setText runs this watcher again on text that has one hyphen fewer, which
            // ends the repeat.
            if (inputStr.contains("-") && inputStr.length() > 1) {
                reportMessage("GNSS参数设置");
                int index = inputStr.lastIndexOf("-");
                if (index == inputStr.length() - 1) {
                    et.setText(inputStr.substring(0, inputStr.length() - 1));
                    et.setSelection(et.getText().toString().length());
                    Toast.makeText(context, "输入错误: 此位置不能输入 － 号", Toast.LENGTH_LONG).show();
                } else if (index != inputStr.length() - 1 && index != 0) {
                    et.setText(inputStr.substring(0, index).concat(
                            inputStr.substring(index + 1, inputStr.length())));
                    et.setSelection(et.getText().toString().length());
                    Toast.makeText(context, "输入错误: 此位置不能输入 － 号", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns whichever of the three shift boxes has focus and falls back to dxEdit when none
     * does. The watcher is attached only to these three boxes.
     */
    private EditText getFocusedEditText() {
        EditText result = dxEdit;
        if (dxEdit.isFocused()) {
            result = dxEdit;
        } else if (dyEdit.isFocused()) {
            result = dyEdit;
        } else if (dzEdit.isFocused()) {
            result = dzEdit;
        }

        return result;
    }

    /**
     * Called once per bindDialogViews. Each dialog inflates new EditTexts, so every box gets
     * exactly one watcher.
     */
    private void addTextWatchers() {
        dxEdit.addTextChangedListener(textWatcher);
        dyEdit.addTextChangedListener(textWatcher);
        dzEdit.addTextChangedListener(textWatcher);
    }

    /**
     * After a reload, shows each non-empty group with its new list and hides each empty one. This
     * also hides a section whose last entry was just deleted.
     */
    private void refreshLists() {
        if (p54ToWgs84.size() > 0) {
            wusiSettingLayout.setVisibility(View.VISIBLE);
            p54ToWgs84Adapter.setItems(p54ToWgs84);
            coordinateListView.setAdapter(p54ToWgs84Adapter);
        } else {
            wusiSettingLayout.setVisibility(View.GONE);
        }

        if (p80ToWgs84.size() > 0) {
            balingSettingLayout.setVisibility(View.VISIBLE);
            p80ToWgs84Adapter.setItems(p80ToWgs84);
            balingListView.setAdapter(p80ToWgs84Adapter);
        } else {
            balingSettingLayout.setVisibility(View.GONE);
        }

        if (p54To80.size() > 0) {
            wusiBalingSettingLayout.setVisibility(View.VISIBLE);
            p54To80Adapter.setItems(p54To80);
            wusiBalingListView.setAdapter(p54To80Adapter);
        } else {
            wusiBalingSettingLayout.setVisibility(View.GONE);
        }

        if (p54To2000.size() > 0) {
            wusiLiangqianSettingLayout.setVisibility(View.VISIBLE);
            p54To2000Adapter.setItems(p54To2000);
            wusiLiangqianListView.setAdapter(p54To2000Adapter);
        } else {
            wusiLiangqianSettingLayout.setVisibility(View.GONE);
        }

        if (p80To2000.size() > 0) {
            balingLiangqianSettingLayout.setVisibility(View.VISIBLE);
            p80To2000Adapter.setItems(p80To2000);
            balingLiangqianListView.setAdapter(p80To2000Adapter);
        } else {
            balingLiangqianSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the five group lists to exist already, because each adapter is built from one of them
     * and starts with position 0 selected. This method only makes sections visible; hiding empty
     * ones happens in refreshLists.
     */
    private void initView() {
        RunLogger.log("");
        // The title-bar icon opens the popup that holds the add entry.
        addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                showAddMenu(v);
            }
        });

        wusiSettingLayout = findViewById(R.id.wusisettingll);
        coordinateListView = findViewById(R.id.lv_coordinate_transformation);
        balingSettingLayout = findViewById(R.id.balingsettingll);
        balingListView = findViewById(R.id.lv_balingcd_transformation);
        wusiBalingSettingLayout = findViewById(R.id.wusibalingsettingll);
        wusiBalingListView = findViewById(R.id.lv_wusibalingcd_transformation);
        wusiLiangqianSettingLayout = findViewById(R.id.wusiliangqiansettingll);
        wusiLiangqianListView = findViewById(R.id.lv_wusiliangqiancd_transformation);
        balingLiangqianSettingLayout = findViewById(R.id.balingliangqiansettingll);
        balingLiangqianListView = findViewById(R.id.lv_balingliangqiancd_transformation);

        p54ToWgs84Adapter = new Wgs54ParamAdapter(this, p54ToWgs84);
        p54ToWgs84Adapter.setSelectedPosition(0);
        if (p54ToWgs84.size() > 0) {
            wusiSettingLayout.setVisibility(View.VISIBLE);
            coordinateListView.setAdapter(p54ToWgs84Adapter);
        }

        p80ToWgs84Adapter = new GpsParamAdapter(this, p80ToWgs84);
        p80ToWgs84Adapter.setSelectedPosition(0);
        if (p80ToWgs84.size() > 0) {
            balingSettingLayout.setVisibility(View.VISIBLE);
            balingListView.setAdapter(p80ToWgs84Adapter);
        }

        p54To80Adapter = new Param54To80Adapter(this, p54To80);
        p54To80Adapter.setSelectedPosition(0);
        if (p54To80.size() > 0) {
            wusiBalingSettingLayout.setVisibility(View.VISIBLE);
            wusiBalingListView.setAdapter(p54To80Adapter);
        }

        p54To2000Adapter = new Param54To2000Adapter(this, p54To2000);
        p54To2000Adapter.setSelectedPosition(0);
        if (p54To2000.size() > 0) {
            wusiLiangqianSettingLayout.setVisibility(View.VISIBLE);
            wusiLiangqianListView.setAdapter(p54To2000Adapter);
        }

        p80To2000Adapter = new Param80To2000Adapter(this, p80To2000);
        p80To2000Adapter.setSelectedPosition(0);
        if (p80To2000.size() > 0) {
            balingLiangqianSettingLayout.setVisibility(View.VISIBLE);
            balingLiangqianListView.setAdapter(p80To2000Adapter);
        }
    }

    /**
     * Rebuilds the five groups from the index. Each name is expected to look like "from到to,name";
     * the text before the first comma is split at 到. For example, "54参数到WGS84,abc" goes to
     * p54ToWgs84. Names with an empty stored value are skipped because they count as deleted.
     * Pairs that match no branch are ignored, and contains keeps out beans that the bean's equals
     * judges identical.
     */
    public void loadSavedParameters() {
        p54ToWgs84 = new ArrayList<>();
        p80ToWgs84 = new ArrayList<>();
        p54To80 = new ArrayList<>();
        p54To2000 = new ArrayList<>();
        p80To2000 = new ArrayList<>();

        // 读取已保存的参数名称
        savedNames = loadSavedNames();
        if (savedNames != null && savedNames.length > 0) {
            for (int i = 0; i < savedNames.length; i++) {
                String name = savedNames[i];
                String value = AppSettings.getInstance().getPreference(name, "");
                if (!TextUtils.isEmpty(value)) {
                    String[] nameParts = name.split(",");
                    String s = nameParts[0];
                    String[] from2To = s.split("到");
                    String from = from2To[0];
                    String to = from2To[1];
                    if (from.equals("80参数") && to.equals("WGS84")) {
                        GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(value);
                        if (!p80ToWgs84.contains(bean)) {
                            p80ToWgs84.add(bean);
                        }
                    } else if (from.equals("54参数") && to.equals("80参数")) {
                        GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(value);
                        if (!p54To80.contains(bean)) {
                            p54To80.add(bean);
                        }
                    } else if (from.equals("54参数") && to.equals("2000参数")) {
                        GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(value);
                        if (!p54To2000.contains(bean)) {
                            p54To2000.add(bean);
                        }
                    } else if (from.equals("80参数") && to.equals("2000参数")) {
                        GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(value);
                        if (!p80To2000.contains(bean)) {
                            p80To2000.add(bean);
                        }
                    } else if (from.equals("54参数") && to.equals("WGS84")) {
                        GPSCoordinateParameterBean bean = new GPSCoordinateParameterBean(value);
                        if (!p54ToWgs84.contains(bean)) {
                            p54ToWgs84.add(bean);
                        }
                    }
                }
            }
        }
    }

    /**
     * After the screen closes, the application's map is told to apply the coordinate parameters,
     * so changes made here take effect there.
     */
    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        MapzoneApplication.getInstance().getGeoMap().applyCoordinateParams();
    }

    /**
     * Turns a spinner position into the SRID strings that saveParam gives to setData. For example,
     * index 3 (80参数 to WGS84) sets 4610 and 4326. Any other index, 0 included, keeps the previous
     * values.
     */
    private void setSridByIndex(int index) {
        switch (index) {
            case 1:
                sourceSrid = "4214";
                targetSrid = "4610";
                break;
            case 2:
                sourceSrid = "4214";
                targetSrid = "4326";
                break;
            case 3:
                sourceSrid = "4610";
                targetSrid = "4326";
                break;
            case 4:
                sourceSrid = "4214";
                targetSrid = "4490";
                break;
            case 5:
                sourceSrid = "4610";
                targetSrid = "4490";
                break;
        }
    }

    /**
     * 删除配置参数，并将对应的转换参数重置为0；
     *
     * @param type 参数类型：1 54转WGS84，2 80转WGS84，3 54转80，4 54转2000，5 80转2000
     * @param listId 删除的配置参数在参数列表中的编号
     */
    public void deleteParam(int type, int listId) {
        // Deleting blanks the stored value but keeps the name in GPSCANSHUSETTINGNAME. loadSavedParameters
        // then leaves it out because its value is empty.
        RunLogger.log("");
        // type picks the group and listId indexes into it; listId must be within that list's size,
        // or get throws.
        GPSCoordinateParameterBean bean = null;
        if (type == 1) {
            bean = p54ToWgs84.get(listId);
            settings.setString(bean.getFieldName(), "");
        }

        if (type == 2) {
            bean = p80ToWgs84.get(listId);
            settings.setString(bean.getFieldName(), "");
        }

        if (type == 3) {
            bean = p54To80.get(listId);
            settings.setString(bean.getFieldName(), "");
        }

        if (type == 4) {
            bean = p54To2000.get(listId);
            settings.setString(bean.getFieldName(), "");
        }

        if (type == 5) {
            bean = p80To2000.get(listId);
            settings.setString(bean.getFieldName(), "");
        }

        // Only when the active entry of its kind is deleted, its transform is re-registered with
        // zero shifts in the direction it was saved in. type must be 1 to 5; otherwise bean stays
        // null.
        String activeKey = new String[] { "54参数", "80参数", "54-80参数", "54-2000参数", "80-2000参数" }[type - 1];
        boolean toWgs84 = type == 1 || type == 2;
        // The bean's SRIDs must be numeric strings, or parseInt throws before anything is reset.
        int sourceSrid = Integer.parseInt(bean.getSourceSrid());
        int targetSrid = Integer.parseInt(bean.getTargetSrid());
        // Worked case: deleting the active entry of type 2, saved as 4610 to 4326, gives toWgs84
        // true and registers 4326 to 4610 with zeros. This matches the inverted direction in which
        // saveParam registers to-WGS84 shifts.
        if (bean.getFieldName().equals(settings.getPreferenceString(activeKey))) {

            // 参数初始化为0
            CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(toWgs84 ? targetSrid : sourceSrid),
                    CoordinateSystem.fromSrid(toWgs84 ? sourceSrid : targetSrid), TransformMethod.EllipsoidTrans3,
                    new double[] { 0, 0, 0 });
        }

        // Reloads from storage and refreshes, so the blanked entry disappears from its list.
        loadSavedParameters();
        refreshLists();
    }

    /**
     * 参数保存
     *
     * @param paramBean null：新建; not null: 编辑
     * @return 保存是否成功
     */
    private boolean saveParam(GPSCoordinateParameterBean paramBean) {
        reportMessage("GNSS参数设置保存");
        RunLogger.log("");
        // Validation comes before any parsing or storage, so a rejected input leaves settings
        // unchanged.
        settingName = nameEdit.getText().toString();
        if (!validateInput(sourceName, targetName, settingName)) {
            return false;
        }

        String transModeName = conversionSpinner.getSelectedItem().toString();

        String dxString = dxEdit.getText().toString();
        String dyString = dyEdit.getText().toString();
        String dzString = dzEdit.getText().toString();
        double dx = 0, dy = 0, dz = 0;
        // Empty boxes count as 0, which matches the defaults that validateInput uses.
        if (!TextUtils.isEmpty(dxString)) {
            dx = Double.parseDouble(dxString);
        }

        if (!TextUtils.isEmpty(dyString)) {
            dy = Double.parseDouble(dyString);
        }

        if (!TextUtils.isEmpty(dzString)) {
            dz = Double.parseDouble(dzString);
        }

        // A new bean is created only when adding; in edit mode the passed bean is changed in
        // place.
        if (paramBean == null) {
            paramBean = new GPSCoordinateParameterBean();
            settingBeans.add(paramBean);
        }

        // 根据所选转换类型设置srid
        setSridByIndex(selectedIndex);

        paramBean.setData(sourceSrid, targetSrid, sourceName, targetName, transModeName,
                new double[] { dx, dy, dz }, settingName);

        // GPSCANSHUSETTINGNAME 中保存所有参数名称，以分隔符拼接，不重复添加
        String names = settings.getPreference("GPSCANSHUSETTINGNAME", "");
        // GPSCANSHUSETTINGNAME is the ":"-joined index of every saved field name. loadSavedParameters
        // walks it to rebuild the lists. The first entry is written without a leading separator.
        if (TextUtils.isEmpty(names)) {
            settings.setString("GPSCANSHUSETTINGNAME", paramBean.getFieldName());
        } else {
            // This local value is whatever is stored under the bean's own field name. Only when it
            // is empty (a new or deleted entry) is the index searched, and the name is appended
            // only if it is absent. For example, index "A" and name "B" become "A:B".
            String settingName = settings.getPreferenceString(paramBean.getFieldName());
            if (TextUtils.isEmpty(settingName)) {
                String[] res = names.split(separator);
                boolean isContains = false;
                for (int i = 0; i < res.length; i++) {
                    if (res[i].equals(paramBean.getFieldName())) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    settings.setString("GPSCANSHUSETTINGNAME", names + separator + paramBean.getFieldName());
                }
            }
        }

        // The serialized bean is stored under its own field name. An empty value marks it deleted,
        // and loadSavedParameters skips empty values.
        settings.setString(paramBean.getFieldName(), paramBean.toString());

        // The 54 to 80, 54 to 2000 and 80 to 2000 pairs are registered forward with the entered
        // shifts. Pairs to WGS84 are registered from WGS84 back to the source with negated shifts;
        // for example, dx 10 on 4214 to 4326 registers 4326 to 4214 with -10.
        if (transformEnabled) {
            int sourceSrid = Integer.parseInt(paramBean.getSourceSrid());
            int targetSrid = Integer.parseInt(paramBean.getTargetSrid());
            if (sourceSrid == 4214 && targetSrid == 4610 ||
                    sourceSrid == 4214 && targetSrid == 4490 ||
                    sourceSrid == 4610 && targetSrid == 4490) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(sourceSrid),
                        CoordinateSystem.fromSrid(targetSrid), TransformMethod.EllipsoidTrans3,
                        new double[] { dx, dy, dz });
            } else {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(targetSrid),
                        CoordinateSystem.fromSrid(sourceSrid), TransformMethod.EllipsoidTrans3,
                        new double[] { -dx, -dy, -dz });

            }
            setTransformEnabled(false);
            setAllowDuplicate(false);
        }

        // The part of the field name before the first comma is "from到to", which decides the kind
        // below.
        String[] sourceTarget = paramBean.getFieldName().split(",");
        String sourceTargetString = sourceTarget[0];

        // Each value read here is the field name of the currently active entry of that kind.
        String p54Name = settings.getPreferenceString("54参数");
        String p80Name = settings.getPreferenceString("80参数");

        String p54To80Name = settings.getPreferenceString("54-80参数");

        String p54To2000Name = settings.getPreferenceString("54-2000参数");

        String p80To2000Name = settings.getPreferenceString("80-2000参数");

        String[] arr = sourceTargetString.split("到");
        String from = arr[0];
        String to = arr[1];
        // A saved entry becomes the active one for its kind only when the value stored under the
        // current active name is empty, meaning none was active yet or it was deleted. It is then
        // registered, using the SRID fields that setSridByIndex set, and recorded under the kind
        // key. Otherwise the active entry stays as it is.
        if (from.equals("80参数") && to.equals("WGS84")) {
            if (TextUtils.isEmpty(settings.getPreferenceString(p80Name))) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(Integer.parseInt(targetSrid)),
                        CoordinateSystem.fromSrid(Integer.parseInt(sourceSrid)),
                        TransformMethod.EllipsoidTrans3, new double[] { -dx, -dy, -dz });
                settings.setString("80参数", paramBean.getFieldName());
            }
        } else if (from.equals("54参数") && to.equals("80参数")) {
            if (TextUtils.isEmpty(settings.getPreferenceString(p54To80Name))) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(Integer.parseInt(sourceSrid)),
                        CoordinateSystem.fromSrid(Integer.parseInt(targetSrid)),
                        TransformMethod.EllipsoidTrans3, new double[] { dx, dy, dz });
                settings.setString("54-80参数", paramBean.getFieldName());
            }
        } else if (from.equals("54参数") && to.equals("2000参数")) {
            if (TextUtils.isEmpty(settings.getPreferenceString(p54To2000Name))) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(Integer.parseInt(sourceSrid)),
                        CoordinateSystem.fromSrid(Integer.parseInt(targetSrid)),
                        TransformMethod.EllipsoidTrans3, new double[] { dx, dy, dz });
                settings.setString("54-2000参数", paramBean.getFieldName());
            }
        } else if (from.equals("80参数") && to.equals("2000参数")) {
            if (TextUtils.isEmpty(settings.getPreferenceString(p80To2000Name))) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(Integer.parseInt(sourceSrid)),
                        CoordinateSystem.fromSrid(Integer.parseInt(targetSrid)),
                        TransformMethod.EllipsoidTrans3, new double[] { dx, dy, dz });
                settings.setString("80-2000参数", paramBean.getFieldName());
            }
        } else if (from.equals("54参数") && to.equals("WGS84")) {
            if (TextUtils.isEmpty(settings.getPreferenceString(p54Name))) {
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(Integer.parseInt(targetSrid)),
                        CoordinateSystem.fromSrid(Integer.parseInt(sourceSrid)),
                        TransformMethod.EllipsoidTrans3, new double[] { -dx, -dy, -dz });
                settings.setString("54参数", paramBean.getFieldName());
            }
        }
        // Returning true tells the dialog callback to close the dialog.
        loadSavedParameters();
        refreshLists();
        return true;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        // The layout must be set before initView looks up its views.
        setContentView(R.layout.activity_coordinate_parameter);
        reportMessage("GNSS参数设置界面初始化");
        setTitle("GNSS参数设置");

        // Must be assigned before any method that reads or writes settings runs.
        settings = AppSettings.getInstance();

        // This must run before initView. loadSavedParameters creates and fills the five group lists that
        // initView hands to the adapters.
        initSourceItems();

        initView();
    }

    /**
     * Shows, as hints only, the axis and flattening differences between the chosen datums. Names
     * that match no entry leave their a and f at 0.
     */
    private void updateHints(String sourceCoordinate, String targetCoordinate) {
        // "WGS84", "54参数", "80参数", "2000参数" 的长半轴与扁率
        ArrayList<double[]> spheroidInfos = new ArrayList<>();
        spheroidInfos.add(new double[] { 6378137.0, 0.0033528106643315515 });// WGS84
        spheroidInfos.add(new double[] { 6378245.0, 0.003352329869259135 });// 54参数
        spheroidInfos.add(new double[] { 6378140.0, 0.0033528131778969143 });// 80参数
        spheroidInfos.add(new double[] { 6378137.0, 0.0033528106643315515 });// 2000参数

        ArrayList<String> datumNames = new ArrayList<>();
        datumNames.add("WGS84");
        datumNames.add("54参数");
        datumNames.add("80参数");
        datumNames.add("2000参数");
        double a1 = 0, f1 = 0, a2 = 0, f2 = 0;
        for (int i = 0; i < spheroidInfos.size(); i++) {
            double[] res = spheroidInfos.get(i);
            String datumName = datumNames.get(i);
            if (datumName.equals(sourceCoordinate)) {
                a1 = res[0];
                f1 = res[1];
            }

            if (datumName.equals(targetCoordinate)) {
                a2 = res[0];
                f2 = res[1];
            }
        }
        // The default hint is target minus source. For example, 80参数 to WGS84 gives da 3 and a
        // hint of -3. The cases below switch to source minus target: 54参数 to 80参数 gives 6378245
        // minus 6378140, a hint of 105.
        double da = a1 - a2;
        double df = f1 - f2;
        daEdit.setHint(FormatUtils.formatDouble(-da, 15, false));
        dfEdit.setHint(FormatUtils.formatDouble(-df, 15, false));

        if (targetCoordinate.equals("2000参数")) {
            daEdit.setHint(FormatUtils.formatDouble(da, 15, false));
            dfEdit.setHint(FormatUtils.formatDouble(df, 15, false));
        }

        if (sourceCoordinate.equals("54参数") && targetCoordinate.equals("80参数")) {
            daEdit.setHint(FormatUtils.formatDouble(da, 15, false));
            dfEdit.setHint(FormatUtils.formatDouble(df, 15, false));
        }

        // For the two to-WGS84 pairs, the df hint is replaced with a fixed value.
        if (sourceCoordinate.equals("54参数") && targetCoordinate.equals("WGS84")) {
            dfEdit.setHint(FormatUtils.formatDouble(0.0000005, 15, false));
        }

        if (sourceCoordinate.equals("80参数") && targetCoordinate.equals("WGS84")) {
            dfEdit.setHint(FormatUtils.formatDouble(0.0, 15, false));
        }

    }

    /**
     * 显示添加菜单
     */
    private void showAddMenu(View button) {
        // The menu has a single entry, so only position 0 is handled.
        ArrayList<Integer> menuResourceIds = new ArrayList<>();
        menuResourceIds.add(R.drawable.ic_add_menu);
        ArrayList<String> menuStrings = new ArrayList<>();
        menuStrings.add("添加");

        new ActionPopupMenu(this, button, menuResourceIds, menuStrings, false,
                new ItemClickListener() {
                    @Override
                    public void onItemClick_try(AdapterView<?> parent, View view, int position,
                            long id) {
                        if (position == 0) {
                            setActionInfo("GNSS参数设置添加GNSS界面");
                            showEditDialog(null);
                        }
                    }

                });

    }

    /**
     * A null bean opens an empty form for a new entry; a non-null bean opens that entry for
     * editing. The dialog inflates new views, and bindDialogViews points the activity fields at
     * them, so saveParam always reads the open dialog.
     */
    public void showEditDialog(GPSCoordinateParameterBean paramBean) {
        View parentView = LayoutInflater.from(this).inflate(R.layout.gps_parameters_input, null);
        bindDialogViews(parentView, paramBean);
        AlertDialog dialog = DialogHelper.getInstance().showViewWithTitleCallback(this, parentView,
                AppConfig.appName,
                new DialogHelper.SafeClickListener() {

                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        // The dialog is dismissed only when saveParam succeeds, so rejected input
                        // stays open for correction.
                        if (saveParam(paramBean)) {
                            dialog.dismiss();
                        }
                    }
                });
        // Sets the dialog width to 480 through PopupUtils before showing it.
        PopupUtils.setDialogWidth(dialog, 480);
        dialog.show();

    }

    /**
     * Read by validateInput; saveParam resets it to false only on its transformEnabled path.
     */
    public void setAllowDuplicate(boolean allowDuplicate) {
        this.allowDuplicate = allowDuplicate;
    }

    /**
     * Checks run in this order: a datum pair is chosen, a name is given, at least one shift is
     * non-zero, and no duplicate exists. The first failure shows a toast and returns false.
     */
    private boolean validateInput(String sourceCoordinate, String targetCoordinate, String settingName) {
        RunLogger.log("");
        if (sourceCoordinate.equals("请选择") || targetCoordinate.equals("请选择")) {
            Toast.makeText(this, "请选择坐标系！", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 名称为空提示
        if (TextUtils.isEmpty(settingName)) {
            Toast.makeText(this, "请输入名称", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 空字符串按0.0处理
        String dxString = dxEdit.getText().toString();
        String dyString = dyEdit.getText().toString();
        String dzString = dzEdit.getText().toString();

        if (TextUtils.isEmpty(dxString)) {
            dxString = "0.0";
        }
        if (TextUtils.isEmpty(dyString)) {
            dyString = "0.0";
        }
        if (TextUtils.isEmpty(dzString)) {
            dzString = "0.0";
        }

        // Empty boxes were replaced with 0.0 above, so leaving all three boxes empty is rejected
        // here in the same way as entering three zeros.
        if (Double.parseDouble(dxString) == 0.0 && Double.parseDouble(dyString) == 0.0
                && Double.parseDouble(dzString) == 0.0) {
            Toast.makeText(this, "请输入转换所需的值", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 未允许重复时检查同名转换是否已存在
        String currentSettingName = sourceCoordinate + "到" + targetCoordinate + "," + settingName;
        // The key has the same "from到to,name" form that loadSavedParameters splits; for example,
        // "54参数到WGS84,abc". When editing, the entry matches its own key because the name and pair
        // cannot be changed, so an edit passes only when allowDuplicate is true.
        if (!allowDuplicate) {
            if (!TextUtils.isEmpty(settings.getPreference(currentSettingName, ""))) {
                Toast.makeText(this, "使用此源坐标系与目标坐标系的该名称的转换已存在！", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Points the activity's input fields at the views of the new dialog, fills both spinners, and
     * sets up the form for a new entry or for an edit.
     */
    private void bindDialogViews(View parentView, GPSCoordinateParameterBean paramBean) {
        RunLogger.log("");
        sourceSpinner = parentView.findViewById(R.id.sp_source_coordinate);
        nameEdit = parentView.findViewById(R.id.et_name_coordinate);
        conversionSpinner = parentView.findViewById(R.id.sp_conversion_parameter);
        dxEdit = parentView.findViewById(R.id.et_dx);
        dyEdit = parentView.findViewById(R.id.et_dy);
        dzEdit = parentView.findViewById(R.id.et_dz);
        daEdit = parentView.findViewById(R.id.et_da);
        dfEdit = parentView.findViewById(R.id.et_df);

        // 为dx、dy、dz输入框添加输入监听
        addTextWatchers();

        ArrayAdapter<String> sourceSpAdapter = new ArrayAdapter<>(context, R.layout.adapter_mytopactionbar_spinner, sourceItems);
        sourceSpAdapter.setDropDownViewResource(R.layout.adapter_mytopactionbar_spinner);
        sourceSpinner.setAdapter(sourceSpAdapter);

        conversionItems = new ArrayList<>();
        conversionItems.add("五参数");
        ArrayAdapter<String> transModeSpAdapter = new ArrayAdapter<>(context, R.layout.adapter_mytopactionbar_spinner, conversionItems);
        transModeSpAdapter.setDropDownViewResource(R.layout.adapter_mytopactionbar_spinner);
        conversionSpinner.setAdapter(transModeSpAdapter);

        // 编辑已有参数
        if (paramBean != null) {
            sourceName = paramBean.getSourceCoordinateName();
            targetName = paramBean.getTargetCoordinateName();
            if (sourceName.equals("54参数") && targetName.equals("80参数")) {
                sourceSpinner.setSelection(1);
            } else if (sourceName.equals("54参数") && targetName.equals("WGS84")) {
                sourceSpinner.setSelection(2);
            } else if (sourceName.equals("80参数") && targetName.equals("WGS84")) {
                sourceSpinner.setSelection(3);
            } else if (sourceName.equals("54参数") && targetName.equals("2000参数")) {
                sourceSpinner.setSelection(4);
            } else if (sourceName.equals("80参数") && targetName.equals("2000参数")) {
                sourceSpinner.setSelection(5);
            }
            nameEdit.setText(paramBean.getGpsSettingName());
            sourceSpinner.setEnabled(false);
            nameEdit.setFocusable(false);
            conversionSpinner.setSelection(0);
            // The bean's doubles are shown in plain notation, for example 0.0 rather than an
            // empty box.
            dxEdit.setText(BigDecimal.valueOf(paramBean.getDx()).toPlainString());
            dyEdit.setText(BigDecimal.valueOf(paramBean.getDy()).toPlainString());
            dzEdit.setText(BigDecimal.valueOf(paramBean.getDz()).toPlainString());
        } else {
            // A new entry starts from the placeholder state, so validateInput rejects it until a
            // pair is picked.
            sourceName = "请选择";
            targetName = "请选择";
            selectedIndex = 0;
            sourceSpinner.setEnabled(true);
        }

        sourceSpinner.setOnItemSelectedListener(new SpinnerItemListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                reportMessage("GNSS参数设置参数类型");
                // Position 0 changes nothing, so picking the placeholder again keeps the previous
                // pair and index. The hints are refreshed after every selection.
                if (position == 1) {
                    sourceName = "54参数";
                    targetName = "80参数";
                    selectedIndex = 1;
                } else if (position == 2) {
                    sourceName = "54参数";
                    targetName = "WGS84";
                    selectedIndex = 2;
                } else if (position == 3) {
                    sourceName = "80参数";
                    targetName = "WGS84";
                    selectedIndex = 3;
                } else if (position == 4) {
                    sourceName = "54参数";
                    targetName = "2000参数";
                    selectedIndex = 4;
                } else if (position == 5) {
                    sourceName = "80参数";
                    targetName = "2000参数";
                    selectedIndex = 5;
                }

                updateHints(sourceName, targetName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Read by saveParam, which sets it back to false after it registers a transform.
     */
    public void setTransformEnabled(boolean transformEnabled) {
        this.transformEnabled = transformEnabled;
    }

    /**
     * Always returns false.
     */
    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
