/*
 * Edits one advanced-setting expression for a layer's table: brief info, attachment naming or
 * distinguishable identifier, chosen by the title passed in the intent. onInitialize reads that
 * title, builds the view, loads the table's fields into FieldListAdapter3 and seeds the editor
 * from the intent value. Symbol and field buttons then insert text at the cursor, and in edit mode
 * a TextWatcher keeps value and each field's selected flag in step with the text. The confirm menu
 * item checks attachment names and sends value as a local broadcast. Back goes through
 * confirmBack, which returns value as an activity result, asking first if the text changed.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FieldListAdapter3;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import cn.dradavo.mapzone.project.FileUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.base.data.table.LayerFieldInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 高级设置中简要信息定义、附件命名定义、可区分标识定义的编辑页面
 */
public class FeatureLayerAdvancedSettingItem_new extends MzTitleBarActivity {

    /**
     * One entry per displayable table field. Its index is the tag the adapter's buttons carry, and
     * its select flag marks fields whose bracketed name appears in the expression.
     */
    private List<AdvancedSettingBean> fieldBeans = new ArrayList<>();
    private FieldListAdapter3 fieldAdapter;
    private ListView fieldListView;
    private EditText valueText;
    private Button cleanButton;
    /**
     * value holds the expression that is broadcast or returned. It starts from the intent extra,
     * or empty if that is absent. After that it changes only through the watcher and the clean
     * action, so in read-only mode it keeps the intent value.
     */
    private String value, layerName, tableName;
    /**
     * Title from the intent. It picks the mode in initView, the adapter setting, the
     * name-and-value separator and the broadcast, and it must not be null because it is compared
     * with equals.
     */
    String settingTitle;
    // 返回码
    private int resultCode = 2;
    private boolean isEditMode;
    private ConfigManager dataManager;
    private LayerFieldInfo featureLayer;
    // 附件名预览
    TextView adjunctPreview;
    ScrollView previewScroll;
    /**
     * Editor text at load time; confirmBack compares against it to decide whether to ask before
     * leaving.
     */
    String originalValue = "";

    /**
     * Each symbol button inserts its fixed string at the cursor through insertText. The tab button
     * inserts four spaces rather than a tab character, and ids not listed insert nothing.
     */
    SafeClickListener symbolClickListener = new SafeClickListener() {
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.custom_maohao) {
                insertText("：");
            } else if (id == R.id.custom_semicolon) {
                insertText("；");
            } else if (id == R.id.custom_median) {
                insertText("—");
            } else if (id == R.id.custom_virgule) {
                insertText("|");
            } else if (id == R.id.custom_newline) {
                insertText("\n");
            } else if (id == R.id.custom_tab) {
                insertText("    ");
            } else if (id == R.id.custom_blank) {
                insertText(" ");
            } else if (id == R.id.custom_bracket_left) {
                insertText("(");
            } else if (id == R.id.custom_bracket_right) {
                insertText(")");

            }
        }
    };

    private SafeClickListener fieldClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Object tag = v.getTag();

            // Only Buttons tagged with an Integer index are handled; anything else is ignored.
            if (tag == null || !(tag instanceof Integer) || !(v instanceof Button)) {
                return;
            }

            // 需要注意 Java 中自动装箱缓存的问题，整数使用 == 比较时只能使用-128~127。
            int index = ((Integer) tag).intValue();

            Button button = (Button) v;
            int id = button.getId();
            // The tag is used as a direct index into fieldBeans, so the adapter's tags must match
            // list positions.
            String fieldAliasName = (fieldBeans.get(index)).getFieldAliasName(); // 字段名
            String fieldName = (fieldBeans.get(index)).getFieldName(); // 字段名对应的变量名

            // Name inserts the alias, and value inserts the bracketed field name that the watcher
            // and loadFields look for. Name-and-value inserts both. If a needed part is empty,
            // nothing is inserted.
            if (id == R.id.custom_name) {
                if (TextUtils.isEmpty(fieldAliasName)) {
                    return;
                }
                insertText(fieldAliasName);
            } else if (id == R.id.custom_value) {
                if (TextUtils.isEmpty(fieldName)) {
                    return;
                }
                insertText("[" + fieldName + "]");
            } else if (id == R.id.custom_name_value) {
                if (TextUtils.isEmpty(fieldAliasName) || TextUtils.isEmpty(fieldName)) {
                    return;
                }
                // This branch inserts directly rather than through insertText, so the preview is
                // refreshed only for attachment naming. Example: alias 林班 and field LB give
                // 林班_[LB] there and 林班：[LB] otherwise.
                int i = valueText.getSelectionStart();
                Editable expression = valueText.getText();
                // 点击名称和值
                if (settingTitle.equals("附件命名定义")) {
                    expression.insert(i, fieldAliasName + "_" + "[" + fieldName + "]");
                    adjunctPreview.setText("附件名预览：" + valueText.getText() + "_" + FileUtils.getNameSuffix() + ".jpg");
                } else {
                    expression.insert(i, fieldAliasName + "：" + "[" + fieldName + "]");
                }
            }

        }
    };

    private SafeClickListener cleanClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // Asks before clearing; the cancel button only closes the dialog.
            DialogHelper.getInstance().showCancelableMessage(FeatureLayerAdvancedSettingItem_new.this, AppConfig.appName, "是否清除所有内容", false, new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View clickView, Dialog dialog) {
                    dialog.dismiss();
                    if (clickView.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    // Clearing resets value, every field's select flag and the editor. In edit
                    // mode, setting the text also fires the watcher, which reaches the same state.
                    value = "";
                    // 清除所有字段的选中状态
                    for (AdvancedSettingBean advancedSettingBean : fieldBeans) {
                        advancedSettingBean.setSelect(false);
                    }

                    fieldAdapter.notifyDataSetChanged();
                    valueText.setText(value);
                    // 附件名预览
                    adjunctPreview.setText("附件名预览：" + value + "_" + FileUtils.getNameSuffix() + ".jpg");
                }
            });

        }
    };

    private TextWatcher valueWatcher = new TextWatcher() {
        /**
         * s    当前字符串
         * start    改变字符的位置
         * before   改变之前的文本长度（一般为0）
         * count    改变之后的文本长度(一般为1)
         */
        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Each change runs a StartupTask that recomputes every field's select flag from the
            // whole text, so deleting a bracketed name by hand deselects that field. For example,
            // text 名称：[NAME] selects the field named NAME and deselects any field whose bracketed
            // name is absent. value is copied from the text here as well.
            new StartupTask(FeatureLayerAdvancedSettingItem_new.this) {

                @Override
                public void run_try(Context context) throws Exception {
                    setActionInfo("");
                    for (AdvancedSettingBean fieldBean : fieldBeans) {
                        if (s.toString().contains("[" + fieldBean.getFieldName() + "]")) {
                            fieldBean.setSelect(true);
                        } else {
                            fieldBean.setSelect(false);
                        }
                    }
                    value = s.toString();
                    fieldAdapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Reads layer, mode, initial value and table from the intent, builds the field list and fills
     * the editor. It needs initView to have run first, and the table name must resolve in
     * ConfigManager.
     */
    private void loadFields() {
        layerName = getIntent().getStringExtra("FeatureLayerName");
        isEditMode = getIntent().getBooleanExtra("INTENTLAYERADVANCESEISEDIT", false);
        value = getIntent().getStringExtra("INTENTLAYERADVANCESEVALUE");
        tableName = getIntent().getStringExtra("TableName");

        if (value == null)
            value = "";

        dataManager = ConfigManager.getInstance();
        featureLayer = dataManager.getTable(tableName).getLayerFieldInfo();
        ArrayList<FieldInfo> FieldInfos = featureLayer.getFields();

        for (int i = 0; i < FieldInfos.size(); i++) {
            String name = FieldInfos.get(i).name;
            // The comparison ignores letter case. Fields without an alias use their name as the
            // alias.
            if (!name.equalsIgnoreCase("EXTBLOB") && !name.equalsIgnoreCase("PK_UID") && !name.equalsIgnoreCase("MZGUID")) {// 不显示 EXTBLOB 列, PK_UID 列和 MZGUID 列
                AdvancedSettingBean bean = new AdvancedSettingBean();
                bean.setFieldName(FieldInfos.get(i).name);
                if (TextUtils.isEmpty(FieldInfos.get(i).alias)) {
                    bean.setFieldAliasName(FieldInfos.get(i).name);
                } else {
                    bean.setFieldAliasName(FieldInfos.get(i).alias);
                }
                // 初始化所有的回显
                if (value.contains("[" + FieldInfos.get(i).name + "]")) {
                    bean.setSelect(true);
                }
                fieldBeans.add(bean);
            }
        }

        fieldAdapter = new FieldListAdapter3(fieldBeans, FeatureLayerAdvancedSettingItem_new.this);
        fieldAdapter.setFieldClickListener(fieldClickListener);
        fieldAdapter.setSettingTitle(settingTitle);
        fieldListView.setAdapter(fieldAdapter);

        // Read-only mode disables the editor, and bindListeners then attaches no watcher.
        if (isEditMode) {
            valueText.setFocusable(true);
            valueText.setEnabled(true);
        } else {
            valueText.setFocusable(false);
            valueText.setEnabled(false);
        }
        // This runs before bindListeners registers the watcher, so loading the text does not
        // trigger it. The preview set next lacks the suffix; onInitialize replaces it for
        // attachment naming.
        valueText.setText(value);
        // 附件名预览
        adjunctPreview.setText("附件名预览：" + value + ".jpg");

        // 用来比对是否修改过
        originalValue = value;
    }

    private void bindListeners() {
        cleanButton.setOnClickListener(cleanClickListener);
        if (isEditMode) {
            valueText.addTextChangedListener(valueWatcher);
        }
    }

    // 在光标处插入文本并同步附件名预览
    private void insertText(String symbel) {
        RunLogger.log("");
        // Inserts at the selection start, which onInitialize places at the end of the loaded text.
        // The preview is rewritten on every insert, even when it is hidden for other titles.
        int i = valueText.getSelectionStart();
        Editable expression = valueText.getText();
        expression.insert(i, symbel);
        // 同步附件名预览
        String message = "附件名预览：" + valueText.getText().toString() + "_" + FileUtils.getNameSuffix() + ".jpg";
        adjunctPreview.setText(message);
    }

    /**************************************************************************************************** 广播 */
    private void broadcastSetting(String settingTitle) {
        // Each title maps to its own local broadcast action carrying value. Brief info also
        // carries request code 1 under IdentifyFragment.requestCodeKey, plus the layer name. A
        // title outside these three sends nothing.
        switch (settingTitle) {

            case "简要信息定义":
                Intent intent = new Intent("custorm_setting");
                intent.putExtra(IdentifyFragment.requestCodeKey, 1);
                intent.putExtra("INTENTLAYERADVANCESEVALUE", value);
                intent.putExtra("FeatureLayerName", layerName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case "附件命名定义":
                Intent intentAdjunct = new Intent("adjunct_setting");
                intentAdjunct.putExtra("INTENTLAYERADVANCESEVALUE", value);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentAdjunct);
                break;
            case "可区分标识定义":
                Intent intentDistinguishable = new Intent("distinguishable_setting");
                intentDistinguishable.putExtra("INTENTLAYERADVANCESEVALUE", value);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDistinguishable);
                break;
        }

    }

    private void initView() {
        // Binds the editor, the list and the nine symbol buttons, then shapes them by title. It
        // reads settingTitle, so onInitialize sets that first.
        fieldListView = (ListView) findViewById(R.id.fieldlistview);
        valueText = (EditText) findViewById(R.id.valuetext);

        Button mHMaoBtn =  (Button) findViewById(R.id.custom_maohao);
        Button mSemiBtn =(Button) findViewById(R.id.custom_semicolon);
        ImageButton mMedianBtn = (ImageButton) findViewById(R.id.custom_median);
        Button mVirgBt =  (Button) findViewById(R.id.custom_virgule);
        ImageButton mNwLBt = (ImageButton) findViewById(R.id.custom_newline);
        Button mTabBt =(Button) findViewById(R.id.custom_tab);
        ImageButton mBlankBt =(ImageButton) findViewById(R.id.custom_blank);
        Button mBracketLBt =(Button) findViewById(R.id.custom_bracket_left);
        Button mBracketRBt = (Button) findViewById(R.id.custom_bracket_right);
        cleanButton = (Button) findViewById(R.id.cleanvalue);

        mHMaoBtn.setOnClickListener(symbolClickListener);
        mSemiBtn.setOnClickListener(symbolClickListener);

        mMedianBtn.setOnClickListener(symbolClickListener);
        mVirgBt.setOnClickListener(symbolClickListener);
        mNwLBt.setOnClickListener(symbolClickListener);

        mTabBt.setOnClickListener(symbolClickListener);
        mBlankBt.setOnClickListener(symbolClickListener);
        mBracketLBt.setOnClickListener(symbolClickListener);
        mBracketRBt.setOnClickListener(symbolClickListener);

        // Attachment naming disables the colon and vertical-bar buttons and gives them the greyed
        // background; other titles keep them clickable.
        if (settingTitle.equals("附件命名定义")) {
            // 附件命名定义
            mHMaoBtn.setClickable(false);
            mVirgBt.setClickable(false);
            mHMaoBtn.setBackgroundResource(R.drawable.bg_button_cannotclick);
            mVirgBt.setBackgroundResource(R.drawable.bg_button_cannotclick);
        } else {
            mHMaoBtn.setClickable(true);
            mVirgBt.setClickable(true);
        }

        if (settingTitle.equals("可区分标识定义")) {
            // 可区分标识
            int invisibleButton = View.GONE;
            mHMaoBtn.setVisibility(invisibleButton);
            mSemiBtn.setVisibility(invisibleButton);
            mMedianBtn.setVisibility(invisibleButton);
            mVirgBt.setVisibility(invisibleButton);
            mNwLBt.setVisibility(invisibleButton);

            invisibleButton = View.INVISIBLE;
            mTabBt.setVisibility(invisibleButton);
            mBlankBt.setVisibility(invisibleButton);
            mBracketLBt.setVisibility(invisibleButton);
            mBracketRBt.setVisibility(invisibleButton);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cleanButton.getLayoutParams();
            // The bottom margin is 5 dp converted to pixels: at density 2.0 that is 10.
            layoutParams.setMargins(0, 0, 0, (int) (5 * getResources().getDisplayMetrics().density));
        } else {
            // 不包含可区分标识
            int invisibleButton = View.VISIBLE;
            mHMaoBtn.setVisibility(invisibleButton);
            mSemiBtn.setVisibility(invisibleButton);
            mMedianBtn.setVisibility(invisibleButton);
            mVirgBt.setVisibility(invisibleButton);
            mNwLBt.setVisibility(invisibleButton);

            mTabBt.setVisibility(invisibleButton);
            mBlankBt.setVisibility(invisibleButton);
            mBracketLBt.setVisibility(invisibleButton);
            mBracketRBt.setVisibility(invisibleButton);
        }

        // 附件名预览

        adjunctPreview = (TextView) findViewById(R.id.adjunct_preview);
        previewScroll = (ScrollView) findViewById(R.id.sv_preview);

    }

    // 退回

    public void confirmBack() {

        // An unchanged editor returns at once. Otherwise a dialog confirms discarding, and only
        // the non-cancel button returns. Either way the result carries value rather than the
        // editor text.
        if (valueText.getText().toString().equals(originalValue)) {
            returnResult();
            return;

        }

        DialogHelper.getInstance().showCancelableMessage(this, AppConfig.appName, "是否放弃修改", false, new DialogHelper.SafeClickListener() {
            public void onClickListener_try(View clickView, Dialog dialog) {
                dialog.dismiss();
                if (clickView.getId() == R.id.dialog_cancel) {
                    return;
                } else {
                    returnResult();
                }
            }
        });

    }

    @Override
    public boolean canRetry() {
        // The title back button and the back key both go through confirmBack, so the
        // unsaved-change check applies to both.
        confirmBack();
        return false;
    }

    @Override
    protected boolean isBackIntercepted() {
        // Back is always consumed here and handled by confirmBack.
        confirmBack();
        return true;
    }

    private void returnResult() {
        // The result uses resultCode 2 with value as the extra. removeStackAt(0) is called before
        // finishing, as on the confirm path.
        RunLogger.log("");
        Intent intent = new Intent();
        intent.putExtra("INTENTLAYERADVANCESEVALUE", value);
        MapzoneApplication.getInstance().removeStackAt(0);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setContentView(R.layout.advanced_setting_item_new);

        // The title must be read before initView and loadFields, because both compare it.
        settingTitle = getIntent().getStringExtra("INTENTLAYERADVANCESETITLE");

        initView();

        // loadFields must follow initView because it uses the views initView binds. It also comes
        // before the cursor placement, which needs value.
        loadFields();
        setTitle(settingTitle + " (" + layerName + ")");
        setTitle(settingTitle + " (" + layerName + ")");
        valueText.setSelection(value.length());

        // 附件名预览
        if (settingTitle.equals("附件命名定义")) {
            previewScroll.setVisibility(View.VISIBLE);
            adjunctPreview.setVisibility(View.VISIBLE);
            adjunctPreview.setText("附件名预览：" + value + "_" + FileUtils.getNameSuffix() + ".jpg");
        } else {
            adjunctPreview.setVisibility(View.GONE);
            previewScroll.setVisibility(View.GONE);
        }

        // Listeners are bound last so that the loaded text is not treated as an edit.
        bindListeners();

        addTextMenuItem("确定", new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // The confirm item sends value by broadcast rather than as an activity result.
                setActionInfo("简要信息定义点击确定");
                if (settingTitle.equals("附件命名定义")) {
                    // The character class built from this string rejects backslash, slash, colon,
                    // asterisk, question mark, double quote, angle brackets and vertical bar. The
                    // {1,255} bound allows 1 to 255 characters. The whole value must match,
                    // ignoring case.
                    String sliptStr = "\\\\/:*?\"<>|";
                    // 非法字符判断
                    Pattern p = Pattern.compile("(?!((^(con)$)|^(con)//..*|(^(prn)$)|^(prn)//..*|(^(aux)$)|^(aux)//..*|(^(nul)$)|^(nul)//..*|(^(com)[1-9]$)|^(com)[1-9]//..*|(^(lpt)[1-9]$)|^(lpt)[1-9]//..*)|^//s+|.*//s$)(^[^" + sliptStr + "]{1,255}$)", Pattern.CASE_INSENSITIVE);
                    // An empty value only shows a toast. A matching value is broadcast and the
                    // page finishes. Anything else shows the forbidden characters and the page
                    // stays open.
                    if (TextUtils.isEmpty(value)) {
                        Toast.makeText(getBaseContext(), "附件名不能为空", Toast.LENGTH_LONG).show();
                    } else if (p.matcher(value).matches()) {
                        MapzoneApplication.getInstance().removeStackAt(0);
                        broadcastSetting(settingTitle);
                        finish();
                    } else {
                        DialogHelper.getInstance().showTitledMessage(FeatureLayerAdvancedSettingItem_new.this, AppConfig.appName, "附件文件名不能包含下列任何字符：\\ / : * ? \" < > |");
                    }
                } else {
                    MapzoneApplication.getInstance().removeStackAt(0);
                    broadcastSetting(settingTitle);
                    finish();
                }
            }
        });

    }

}
