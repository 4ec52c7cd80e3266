/*
 * Shows a table in an ExcelView, driven by the ExcelConfig the registry returns for the intent's
 * "excel_id". onInitialize reads the intent, inflates the layout, adds menu items and finds the
 * view. Every resume then loads rows off the UI thread through the subclass's queryRows and
 * rebuilds the adapter from the config type: 2 and 3 get a simple adapter, 1 gets a filter
 * adapter. Type 1 tables also keep a JcSetting persisted in the "data" preferences. Their menu
 * items open the setting dialog or switch the filter adapter's mode, and saving the dialog
 * rebuilds the adapter. Without a config, none of the loading or adapter steps run.
 */
package com.lorvetec.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.excel.view.ExcelCellListener;
import com.lorvetec.common.excel.view.ExcelView;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.validation.DictLookup;
import com.lorvetec.common.util.JsonParamReader;
import com.lorvetec.common.table.adapter.ExcelAdapter;
import com.lorvetec.common.table.adapter.ExcelFilterAdapter;
import com.lorvetec.common.table.adapter.ExcelSimpleAdapter;
import com.lorvetec.common.table.config.ExcelConfig;
import com.lorvetec.common.table.config.ExcelConfigRegistry;
import com.lorvetec.common.table.config.ExcelFieldConfig;
import com.lorvetec.common.table.config.ExcelSelectConfig;
import com.lorvetec.common.table.config.JcSetting;
import com.lorvetec.common.table.dialog.JcSettingDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseExcelActivity extends MzTitleBarActivity implements
    DictLookup, ExcelCellListener {
    /**
     * Stays null when the intent is missing or the id is unknown; initView, onSafeResume and
     * initOperationButtons all check it before use.
     */
    private ExcelConfig excelConfig;
    private String excelId;
    private String dataParams;
    private ExcelAdapter excelAdapter;
    private ExcelView excelView;

    private JcSetting jcSetting;
    private List<FormModel> rows;
    /**
     * Not assigned anywhere in this class; createSimpleAdapter reads it through getCodes, which
     * subclasses can override.
     */
    private List<String> codes;
    /**
     * Passed to ExcelSimpleAdapter as its row limit for type 2 and 3 tables.
     */
    private int rowLimit = 50;
    /**
     * Becomes true only after the dialog is saved. From then on the filter adapter takes its index
     * and values straight from jcSetting instead of deriving them from rows.
     */
    private boolean jcSettingLoaded = false;
    private SafeClickListener operationListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            ChoiceItem item = (ChoiceItem) v.getTag();
            // 防止重复点击
            v.setEnabled(false);
            // The kinds match the four ChoiceItems created in initOperationButtons. The three mode
            // switches act only when the current adapter is an ExcelFilterAdapter, and do nothing
            // before rows have loaded.
            switch (item.getKind()) {
                case 100000: // 检尺设置
                    openJcSettingDialog();
                    break;
                case 100001: // 加株
                    if (excelAdapter instanceof ExcelFilterAdapter) {
                        ((ExcelFilterAdapter) excelAdapter)
                            .selectFilter(ExcelFilterAdapter.MODE_ADD);
                    }
                    break;
                case 100002: // 减株
                    if (excelAdapter instanceof ExcelFilterAdapter) {
                        ((ExcelFilterAdapter) excelAdapter)
                            .selectFilter(ExcelFilterAdapter.MODE_REMOVE);
                    }
                    break;
                case 100003: // 输入
                    if (excelAdapter instanceof ExcelFilterAdapter) {
                        ((ExcelFilterAdapter) excelAdapter)
                            .selectFilter(ExcelFilterAdapter.MODE_INPUT);
                    }
                    break;
                default:
                    break;
            }
            // 点击完成后取消按钮禁用
            v.setEnabled(true);
        }
    };

    private JcSettingDialog.JcSettingListener jcSettingListener = new JcSettingDialog.JcSettingListener() {
        @Override
        public boolean onPreSave(JcSetting jcSetting) {
            return false;
        }

        @Override
        public void onSave(JcSetting jcSetting) {
            // Persists the setting first, then rebuilds the adapter so the filter adapter is
            // recreated from the new index and values.
            saveJcSetting(jcSetting);
            jcSettingLoaded = true;
            BaseExcelActivity.this.jcSetting = jcSetting;
            if (excelAdapter instanceof ExcelFilterAdapter) {
                setupAdapter();
            }
        }
    };

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // 读取传入的参数
        readIntent();
        setContentView(R.layout.activity_excel);
        initOperationButtons();
        initView();
    }

    /**
     * With no intent, nothing is set, and initView later reports the missing config; the title is
     * set only when a config is found.
     */
    protected void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        excelId = intent.getStringExtra("excel_id");
        dataParams = intent.getStringExtra("dataParams");
        excelConfig = ExcelConfigRegistry.getInstance().getConfig(excelId);
        if (this.excelConfig == null) {
            return;
        }
        // Type 1 tables load the stored setting up front. loadJcSetting returns an empty JcSetting
        // when nothing valid is stored.
        if (this.excelConfig.getType() == 1) {
            this.jcSetting = loadJcSetting();
        }
        // 设置表单标题
        setTitle(excelConfig.getTitle());
    }

    /**
     * Depends on readIntent having run, because it reads excelConfig; only type 1 tables get the
     * four operation items.
     */
    protected void initOperationButtons() {
        // 类型为1的表格，初始化操作按钮
        if (excelConfig != null && excelConfig.getType() == 1) {
            List<ChoiceItem> operations = new ArrayList<ChoiceItem>();
            operations.add(new ChoiceItem(100000, "检尺设置",
                operationListener));
            operations.add(new ChoiceItem(100001, "加株",
                operationListener));
            operations.add(new ChoiceItem(100002, "减株",
                operationListener));
            operations.add(new ChoiceItem(100003, "输入",
                operationListener));
            addMenuItems(operations);
        }
    }

    protected void initView() {
        if (excelConfig == null) {
            showMessage("表格初始化失败：未获取到表格配置文件。");
            return;
        }
        // excelView is assigned only when a config exists. setupAdapter uses it, and setupAdapter
        // is reached only through loadRows or the dialog, both of which need a config.
        excelView = (ExcelView) findViewById(R.id.excel_view);
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Runs on every resume, so rows are queried again and the adapter is replaced each time
        // the screen returns.
        if (excelConfig != null) {
            loadRows();
        }
    }

    private void loadRows() {
        // 异步任务加载表格数据，并初始化适配器
        new AsyncTask<Object, Object, List<FormModel>>() {

            @Override
            protected List<FormModel> doInBackground(Object... params) {
                // queryRows runs on the background thread; onPostExecute then stores its result
                // and builds the adapter on the UI thread.
                return queryRows(excelConfig, dataParams);
            }

            @Override
            protected void onPostExecute(List<FormModel> result) {
                rows = result;
                setupAdapter();
            }
        }.execute();
    }

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        // Each call creates a new adapter and replaces the one on the view, re-attaching this
        // activity as dictionary lookup and cell listener.
        excelAdapter = createAdapter(this);
        if (excelAdapter == null) {
            showMessage("表格配置错误：请检查表格类型配置是否正确。");
            return;
        }
        excelAdapter.setDictLookup(this);
        excelAdapter.setCellListener(this);
        // A null query result leaves the adapter without rows instead of passing null to setRows.
        if (rows != null) {
            excelAdapter.setRows(rows);
        }
        excelView.setAdapter(excelAdapter);
    }

    /**
     * Type 1 requires an ExcelSelectConfig, and types 2 and 3 require an ExcelFieldConfig (cast in
     * createSimpleAdapter), otherwise the cast throws. Any other type returns null, and
     * setupAdapter then shows a configuration message.
     */
    public ExcelAdapter createAdapter(Context context) {
        int type = this.excelConfig.getType();
        switch (type) {
            case 2:
                return createSimpleAdapter(context);
            case 3:
                return createSimpleAdapter(context);
            case 1:
                return createFilterAdapter(context,
                    (ExcelSelectConfig) this.excelConfig);
        }
        return null;
    }

    protected ExcelAdapter createSimpleAdapter(Context context) {
        List<String> codes = getCodes();
        return new ExcelSimpleAdapter(context,
            (ExcelFieldConfig) this.excelConfig, rowLimit, codes);
    }

    protected ExcelFilterAdapter createFilterAdapter(Context context,
        ExcelSelectConfig config) {
        ExcelFilterAdapter adapter = new ExcelFilterAdapter(context, config);
        // Three cases: a saved dialog setting wins. Otherwise values are derived from loaded rows,
        // or from the stored setting when the rows are empty. If rows have not loaded yet, the
        // adapter is returned with neither index nor values.
        if (jcSettingLoaded) {
            adapter.setIndexValues(jcSetting.getIndexValues());
            adapter.setValues(jcSetting.getValues());
        } else if (rows != null) {
            List<String> values = collectValues(rows, jcSetting);
            // When no values can be found, the dialog opens and this adapter is still returned
            // empty; saving the dialog replaces it.
            if (values == null || values.isEmpty()) {
                // 没有可用的值时打开检尺设置
                openJcSettingDialog();
            } else {
                List<String> indexValues = buildIndexValues(rows);
                adapter.setIndexValues(indexValues);
                adapter.setValues(values);
            }
        }
        return adapter;
    }

    /**
     * For rows, steps by 2 from the smallest to the largest index value. Example: indexes 3, 7 and
     * 4 give min 3 and max 7, so the result is "3", "5", "7". Empty rows fall back to the
     * setting's index values.
     */
    private List<String> buildIndexValues(List<FormModel> rows) {
        List<String> result = new ArrayList<String>();
        if (rows == null || rows.isEmpty()
            || !(excelConfig instanceof ExcelSelectConfig)) {
            result = jcSetting.getIndexValues();
        } else {
            String field = ((ExcelSelectConfig) excelConfig).getIndexField()
                .getFieldName();
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (FormModel row : rows) {
                // A blank or unparsable value counts as 0. For example, rows 4, blank and 8 give
                // min 0, so the list becomes "0", "2", "4", "6", "8".
                int index = parseRowValue(row, field);
                if (index < min) {
                    min = index;
                }
                if (index > max) {
                    max = index;
                }
            }
            while (min <= max) {
                result.add(Integer.toString(min));
                min += 2;
            }
        }
        return result;
    }

    /**
     * Parses as a double and casts, so fractions truncate toward zero: "12.9" gives 12 and "-3.5"
     * gives -3. Empty or unparsable text gives 0.
     */
    private int parseRowValue(FormModel row, String field) {
        String value = row.getValue(field);
        if (!TextUtils.isEmpty(value)) {
            try {
                return (int) Double.parseDouble(value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns each distinct code-field value once, in first-seen row order; a null value is kept
     * once like any other. Returns null when there are no rows and no stored setting, or when the
     * config has no code field name.
     */
    private List<String> collectValues(List<FormModel> rows, JcSetting jcSetting) {
        List<String> result = new ArrayList<String>();
        if (rows == null || rows.isEmpty()) {
            if (jcSetting.isEmpty()) {
                return null;
            }
            result = jcSetting.getValues();
        } else {
            String field = null;
            if (excelConfig instanceof ExcelSelectConfig) {
                field = ((ExcelSelectConfig) excelConfig).getCodeField()
                    .getFieldName();
            }
            if (TextUtils.isEmpty(field)) {
                return null;
            }
            for (FormModel row : rows) {
                String value = row.getValue(field);
                if (!result.contains(value)) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing for configs that are not ExcelSelectConfig. The dialog is seeded with the code
     * field's dictionary and the current jcSetting, and reports back through jcSettingListener.
     */
    private void openJcSettingDialog() {
        if (!(excelConfig instanceof ExcelSelectConfig)) {
            return;
        }
        ExcelSelectConfig config = (ExcelSelectConfig) excelConfig;
        DictData dictData = findDictionary(config.getCodeField().getDictCode(), "");
        JcSettingDialog dlg = new JcSettingDialog(this, dictData, jcSetting);
        dlg.setListener(jcSettingListener);
        dlg.show();
    }

    /**
     * Stores one JSON string under "jcSetting" in the "data" preferences, using the keys
     * loadJcSetting reads back. commit() writes synchronously. Returns false if any step throws.
     */
    protected boolean saveJcSetting(JcSetting setting) {
        boolean success = false;
        JSONObject json = new JSONObject();
        try {
            json.put("min_jj", setting.getMinJj());
            json.put("max_jj", setting.getMaxJj());
            json.put("spacing", setting.getSpacing());
            // loadJcSetting reads this value back as a string and splits it on commas.
            json.put("codes", setting.getCodes());
            String str = json.toString();
            Context context = getBaseContext();
            SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("jcSetting", str);
            edit.commit();
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    // 从本地配置读取检尺设置
    protected JcSetting loadJcSetting() {
        // Starts from an empty JcSetting, which is returned when nothing is stored, the JSON fails
        // to parse, any of min, max or spacing is 0 or less, or codes is blank. Example:
        // {"min_jj":6,"max_jj":40,"spacing":2,"codes":"a,b"} gives JcSetting(6, 40, 2, [a, b]).
        JcSetting setting = new JcSetting();
        try {
            Context context = getBaseContext();
            SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
            String json = sp.getString("jcSetting", "");
            if (!TextUtils.isEmpty(json)) {
                JSONObject jo = new JSONObject(json);
                JsonParamReader reader = new JsonParamReader(jo);
                int min = reader.getInt("min_jj", 0);
                int max = reader.getInt("max_jj", 0);
                int spacing = reader.getInt("spacing", 0);
                String codeList = reader.getString("codes", "");
                if (max > 0 && min > 0 && spacing > 0
                    && !TextUtils.isEmpty(codeList)) {
                    // split drops trailing empty strings, so "a,b," yields [a, b]. The copy into
                    // an ArrayList makes the fixed-size Arrays.asList result modifiable.
                    List<String> codes = new ArrayList<String>(
                        Arrays.asList(codeList.split(",")));
                    setting = new JcSetting(min, max, spacing, codes);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return setting;
    }

    private void showMessage(String text) {
        DialogHelper.showDefaultTitleMessage(this, text);
    }

    /**
     * Called on the AsyncTask background thread on every resume; a null return leaves the adapter
     * without rows.
     */
    protected abstract List<FormModel> queryRows(ExcelConfig config,
        String dataParams);

    public List<String> getCodes() {
        return codes;
    }
}
