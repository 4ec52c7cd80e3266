/*
 * Lets the user view and replace the map access token. On start the stored token fills the edit
 * box, and earlier tokens are read from a semicolon-separated preference into a list; the list
 * section is hidden when there are none, and tapping an entry copies it into the box. The confirm
 * menu item and the back key both go through confirmAndSave. It exits when the text is empty or
 * unchanged, rejects text longer than 32 characters, and otherwise asks for confirmation. On
 * confirm, the new token goes to the static TileLayerManager field and to preferences, and the
 * previous token is added to the history.
 */
package com.zallabex.zmnmodule.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.StringListAdapter;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import map.tile.layers.TileLayerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 天地图token设置界面
 */
public class TianDiTuTokenSettingActivity extends BaseZHActivity {

    /**
     * Captured when the activity is constructed so the anonymous dialog listener can use the
     * activity as its context.
     */
    private Context activityContext = this;

    /**
     * The token loaded at start. It is the baseline for the "unchanged" checks and is the value
     * appendHistory records. Saving does not update it, but the screen finishes right after
     * saving.
     */
    private String tokenValue;
    private AppSettings prefs;
    private EditText tokenEdit;
    private ListView historyList;
    private LinearLayout historyLayout;

    private void handleBack() {
        // 输入的token与已保存的相同时直接退出，否则弹出确认框
        String currTokenValue = tokenEdit.getText().toString();
        // Empty text also goes to confirmAndSave, which then simply finishes. Only non-empty,
        // changed text reaches the confirmation dialog.
        if (TextUtils.isEmpty(currTokenValue) || !currTokenValue.equals(tokenValue)) {
            confirmAndSave();
        } else {
            finish();
        }
    }

    private void saveToken() {
        saveTokenValue(tokenEdit.getText().toString());
        // Must run after saveTokenValue with tokenValue still holding the old token, so the
        // previous token, not the new one, is what enters the history.
        appendHistory("TIAN_DI_TU_TOKEN_HISTORY");

        RunLogger.log("设置天地图token: 确定保存");
    }

    private void loadSavedToken() {
        prefs = AppSettings.getInstance();
        // The empty default keeps tokenValue non-null, which confirmAndSave relies on when it
        // calls tokenValue.equals.
        tokenValue = prefs.getPreference("TIANDITU_TOKEN_KEY", "");
        tokenEdit.setText(tokenValue);
        List<String> history = readHistory("TIAN_DI_TU_TOKEN_HISTORY");
        // readHistory returns an empty list rather than null when nothing is stored, so the empty
        // case here hides the whole history section.
        if (history == null || history.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            StringListAdapter adapter = new StringListAdapter(this, history);
            historyList.setAdapter(adapter);
            // Sizes the list to the summed height of all its rows so every history entry is laid
            // out at once.
            fixListViewHeight(historyList);
        }
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returning true stops the base class's default back handling; handleBack alone decides
        // whether to finish or ask first.
        handleBack();
        return true;
    }

    private void setupConfirmButton() {
        addTextMenuItem("确定", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                confirmAndSave();
            }
        });

    }

    private void confirmAndSave() {
        String currTokenValue = tokenEdit.getText().toString();
        if (TextUtils.isEmpty(currTokenValue) || tokenValue.equals(currTokenValue)) {//token值为空或者与tokenValue值一样，就直接退出
            finish();
            return;
        }
        // Too-long input keeps the screen open with a message and saves nothing.
        if (currTokenValue.length() > 32) {
            DialogHelper.showMessage(this, "\u8f93\u5165\u7684\u5929\u5730\u56fe\u8bbf\u95eetoken\u503c\u8d85\u957f\uff01");
            return;
        }
        DialogHelper.getInstance();
        DialogHelper.showCancelableMessage(activityContext, getResources().getString(R.string.app_name), "确定设置天地图访问token为" + currTokenValue + "吗？",
                false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();

                        // The dialog is dismissed first in both branches. The cancel button exits
                        // without saving, and any other button id counts as confirm.
                        if (v.getId() == R.id.dialog_cancel) {// cancel
                            finish();
                        } else {// confirm
                            saveToken();
                            finish();
                        }

                    }

                });

    }

    /**
     * Splits the stored string on ';' and drops empty pieces. For example, ";abc;;def;" splits to
     * ["", "abc", "", "def"] and yields [abc, def].
     */
    private List<String> readHistory(String preferenceKey) {
        List<String> validTokenList = new ArrayList<String>();
        String szProDesc = this.prefs.getPreferenceString(preferenceKey);
        if (TextUtils.isEmpty(szProDesc)) {
            return validTokenList;
        }
        String[] pList = szProDesc.split(";");
        if (pList == null || pList.length == 0) {
            return validTokenList;
        }

        // The loop variable shadows the field of the same name, so the field is neither read nor
        // changed here.
        for (String tokenValue : pList) {
            if ((tokenValue != null) && (!tokenValue.equals(""))
                    && (!tokenValue.equals(";"))) {
                validTokenList.add(tokenValue);
            }
        }
        return validTokenList;

    }


    private void saveTokenValue(String tokenName) {

        // Empty names are ignored. Otherwise both TileLayerManager.TIANDITU_TOKEN in memory and the
        // stored preference are set.
        if (!TextUtils.isEmpty(tokenName)) {
            // Updates both the in-memory static value and the persisted preference, in that order.
            TileLayerManager.TIANDITU_TOKEN = tokenName;
            // 保存天地图访问的token
            AppSettings.getInstance().setString("TIANDITU_TOKEN_KEY", tokenName);
        }
    }


    /**
     * 将原token添加到历史记录中
     */
    private void appendHistory(String preferenceKey) {
        String szProDesc = this.prefs.getPreferenceString(preferenceKey);
        // With no previous token there is nothing to record.
        if (TextUtils.isEmpty(tokenValue)) {
            return;
        }
        // This is a substring test on the whole stored string, so a token contained within any
        // stored entry counts as already present.
        if (szProDesc.contains(tokenValue)) {
            return;
        }
        // Each append adds ";token;". For example, "" then "a" gives ";a;", and then "b" gives
        // ";a;;b;". The doubled separators become empty pieces that readHistory discards.
        String szNewDesc = szProDesc + ";" + tokenValue + ";";
        this.prefs.setString(preferenceKey, "" + szNewDesc);
    }

    private void initView() {

        tokenEdit = (EditText) findViewById(com.zallabex.zmnmodule.R.id.setting_current_tian_di_tu_token_et);
        historyList = (ListView) findViewById(com.zallabex.zmnmodule.R.id.setting_history_tian_di_tu_token_listview);
        historyLayout = (LinearLayout) findViewById(com.zallabex.zmnmodule.R.id.setting_history_tian_di_tu_token_ll);

        historyList.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick_try(AdapterView<?> l, View v, int position, long arg3) {
                setActionInfo("设置天地图访问token");
                String text = (String) l.getItemAtPosition(position);
                // Picking the entry already shown leaves the edit box untouched.
                if (text.equals(tokenEdit.getText().toString()))
                    return;
                tokenEdit.setText(text);

            }
        });
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(com.zallabex.zmnmodule.R.layout.activity_tian_di_tu_token_setting);
        setTitle("天地图访问token");

        reportMessage("更换天地图访问token界面初始化");
        RunLogger.log("TianDiTuTokenSettingActivity，执行更换天地图访问token");

        // Must precede loadSavedToken, which writes into the views found here.
        initView();

        loadSavedToken();// 初始化token

        setupConfirmButton();// 初始化保存token的按钮
    }


    /**
     * 动态修改ListView高度
     *
     * @param listView 需要修改高度的ListView
     */
    public static void fixListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh and measured with both measure specs 0 (unspecified), so it
            // reports its natural height.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //设置高度
        params.height = height + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}
