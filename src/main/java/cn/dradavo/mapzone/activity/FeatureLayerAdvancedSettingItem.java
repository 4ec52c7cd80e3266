/*
 * Lets the user pick fields of one configured table, excluding the EXTBLOB, PK_UID and MZGUID
 * system fields, and edit the resulting value string for an advanced layer setting. The adapter
 * owns the selection and formats it into currentValue, which is mirrored into the EditText after
 * each toggle or clear. Confirming sends a local broadcast named after the screen title. Going
 * back returns currentValue through setResult, asking first if the text differs from the value the
 * screen opened with. onInitialize must run initView, initData and bindListeners in that order,
 * because each step uses objects the previous one created.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FieldListAdapter4;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.ServiceUtils;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.mapzone.widget.query.QueryList;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;

public class FeatureLayerAdvancedSettingItem extends MzTitleBarActivity {
    private ListView fieldListView;
    private EditText valueEditText;
    private Button cleanButton;
    private FieldListAdapter4 fieldAdapter;
    String tableName;
    private String currentValue;
    /**
     * Passed to setResult on both back-exit paths; the confirm button finishes without calling
     * setResult.
     */
    private int resultCode = 2;
    /**
     * Snapshot taken at the end of initData; confirmBack compares the current EditText text
     * against it to decide whether to ask before leaving.
     */
    private String originalValue = "";
    /**
     * Filled in initView from the screen width in dp; only the confirm button reads it.
     */
    private int maxFieldCount;
    String advancedTitle;

    /**
     * On confirmation this clears the adapter selection, currentValue and the text, but leaves the
     * SELECTFIELDS setting as the item click listener last stored it.
     */
    private SafeClickListener clearClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(FeatureLayerAdvancedSettingItem.this,
                    AppConfig.appName,
                    "是否清除所有内容",
                    false,
                    new DialogHelper.SafeClickListener() {


                        @Override
                        public void onClickListener_try(View v, Dialog dialog) {
                            dialog.dismiss();
                            // Only the dialog's cancel button declines; a click on any other view
                            // id is treated as confirmation.
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }

                            fieldAdapter.clearSelection();
                            currentValue = "";
                            valueEditText.setText(currentValue);
                        }
                    });

        }
    };

    @Override
    public boolean canRetry() {
        confirmBack();
        return false;
    }

    @Override
    protected boolean isBackIntercepted() {
        confirmBack();
        return true;
    }

    public void confirmBack() {
        // Example: opening with no value and touching nothing gives "" on both sides, so the
        // activity finishes at once without a dialog.
        String newValue = valueEditText.getText().toString();
        if (!newValue.equals(originalValue)) {
            DialogHelper.getInstance();
            DialogHelper.showCancelableMessage(FeatureLayerAdvancedSettingItem.this,
                    AppConfig.appName,
                    "是否放弃修改",
                    false,
                    new DialogHelper.SafeClickListener() {


                        @Override
                        public void onClickListener_try(View v, Dialog dialog) {
                            dialog.dismiss();
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }
                            Intent intent = new Intent();
                            // The extra carries currentValue, not the edited text itself, so
                            // typing in the EditText does not change what is returned.
                            intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
                            MapzoneApplication.getInstance().removeStackAt(0);
                            FeatureLayerAdvancedSettingItem.this.setResult(resultCode, intent);
                            FeatureLayerAdvancedSettingItem.this.finish();
                        }
                    });
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
            MapzoneApplication.getInstance().removeStackAt(0);
            this.setResult(resultCode, intent);
            this.finish();
        }
    }


    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
            // The adapter toggles the row and then supplies the new value string, so its
            // formatting lives there; every click also persists that string under SELECTFIELDS.
            FeatureLayerAdvancedSettingItem.this.fieldAdapter.toggleItem(position);
            currentValue = fieldAdapter.getSelectedValue();
            valueEditText.setText(currentValue);
            AppSettings.getInstance().setString("SELECTFIELDS", currentValue);
        }
    };

    private void initData() {
        RunLogger.log("");
        tableName = getIntent().getStringExtra("TableName");
        advancedTitle = getIntent().getStringExtra("INTENTLAYERADVANCESETITLE");
        // A missing extra becomes "", keeping the later equals comparisons and the adapter free of
        // null.
        currentValue = getIntent().getStringExtra("INTENTLAYERADVANCESEVALUE");
        if (currentValue == null) {
            currentValue = "";
        }
        ConfigManager config = ConfigManager.getInstance();
        ArrayList<FieldInfo> fieldInfos = config.getTable(tableName).getFields();
        // A null or empty field list becomes an empty list, so a table with no fields shows an
        // empty list instead of failing in the loop.
        if (fieldInfos == null || fieldInfos.size() == 0) {
            fieldInfos = new ArrayList<FieldInfo>();
        }
        // Skip internal system fields
        ArrayList<FieldInfo> fieldInfosRemove = new ArrayList<FieldInfo>();
        // Despite its name, fieldInfosRemove collects the fields that are kept; the match ignores
        // case, so "pk_uid" is skipped as well.
        for (int i = 0; i < fieldInfos.size(); i++) {
            String cameraFieldName = fieldInfos.get(i).fieldName;
            if (cameraFieldName.equalsIgnoreCase("EXTBLOB") || cameraFieldName.equalsIgnoreCase("PK_UID") || cameraFieldName.equalsIgnoreCase("MZGUID")) {
                continue;
            }
            fieldInfosRemove.add(fieldInfos.get(i));
        }
        fieldAdapter = new FieldListAdapter4(fieldInfosRemove, FeatureLayerAdvancedSettingItem.this, currentValue);

        fieldListView.setAdapter(fieldAdapter);
        valueEditText.setText(currentValue);
        // Set only after the text is filled, so the snapshot matches what the user first sees.
        originalValue = currentValue;
    }

    private void bindListeners() {
        cleanButton.setOnClickListener(clearClickListener);
        fieldListView.setOnItemClickListener(itemClickListener);
    }

    private void initView() {
        fieldListView = (ListView) findViewById(R.id.fieldlistview);
        valueEditText = (EditText) findViewById(R.id.valuetext);
        cleanButton = (Button) findViewById(R.id.cleanvalue);
        // Pixel width divided by density gives width in dp; for example 1080 px at density 3.0
        // gives 360, which QueryList turns into the column limit.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int _w = dm.widthPixels;
        int _screenWidth = (int) (_w / dm.density);
        maxFieldCount = QueryList.getMaxColumnCount(_screenWidth);
    }

    private void sendResultBroadcast(String adtitle) {
        // Only these two titles produce a broadcast, and each uses the title as its action; any
        // other title sends nothing, yet the confirm button still finishes.
        if (adtitle.equals("查询显示字段")) {
            Intent intent = new Intent("查询显示字段");
            intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
            // Both broadcasts carry the value string and the adapter's list of selected field
            // names under the same keys.
            intent.putStringArrayListExtra("SHOWFIELDSFORQUERYRESULT", fieldAdapter.getSelectedFieldNames());
            LocalBroadcastManager.getInstance(FeatureLayerAdvancedSettingItem.this).sendBroadcast(intent);
        } else if (adtitle.equals("查询字段定义")) {
            Intent intent = new Intent("查询字段定义");
            intent.putExtra("INTENTLAYERADVANCESEVALUE", currentValue);
            intent.putStringArrayListExtra("SHOWFIELDSFORQUERYRESULT", fieldAdapter.getSelectedFieldNames());
            LocalBroadcastManager.getInstance(FeatureLayerAdvancedSettingItem.this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // initView must come first because initData fills the views and uses the list;
        // bindListeners needs the adapter that initData creates.
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.advanced_setting_item1);
        initView();
        initData();
        bindListeners();
        String aliasName = ServiceUtils.getTableAliasName(tableName);
        // The title suffix uses the table's alias when it is non-empty, otherwise the raw table
        // name.
        if (!TextUtils.isEmpty(aliasName)) {
            setTitle(advancedTitle + " (" + aliasName + ")");
            setTitle(advancedTitle + " (" + aliasName + ")");
        } else {
            setTitle(advancedTitle + " (" + tableName + ")");
            setTitle(advancedTitle + " (" + tableName + ")");
        }


        addTextMenuItem("确定", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // The warning only applies to the display-fields screen. Example: with
                // maxFieldCount 5 and 7 fields selected, the dialog names 5 and 7; declining keeps
                // the screen open so the user can change the selection.
                if (advancedTitle.equals("查询显示字段")
                        && fieldAdapter.getSelectedFieldNames().size() > maxFieldCount) {
                    int yeset = fieldAdapter.getSelectedFieldNames().size();
                    String tiptext = "建议设置不超过 " + maxFieldCount + "个字段，否则可能会导致设置的字段显示不全，确认是否使用设置的这" + yeset + "个字段？";
                    DialogHelper.getInstance();
                    DialogHelper.showCancelableMessage(FeatureLayerAdvancedSettingItem.this,
                            AppConfig.appName,
                            tiptext,
                            false,
                            new DialogHelper.SafeClickListener() {

                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {
                                    dialog.dismiss();
                                    if (v.getId() == R.id.dialog_cancel) {
                                        return;
                                    }
                                    MapzoneApplication.getInstance().removeStackAt(0);
                                    sendResultBroadcast(advancedTitle);
                                    FeatureLayerAdvancedSettingItem.this.finish();
                                }
                            });
                } else {
                    // Within the limit, or on the other title, this path removes the stack entry,
                    // broadcasts and finishes at once.
                    MapzoneApplication.getInstance().removeStackAt(0);
                    sendResultBroadcast(advancedTitle);
                    FeatureLayerAdvancedSettingItem.this.finish();
                }
            }
        });
    }
}
