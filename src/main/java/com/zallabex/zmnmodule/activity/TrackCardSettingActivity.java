/*
 * Lets the user choose the patrol mode, walking (0) or vehicle (1). The mode comes from the local
 * "workType" preference. If that is unset (-1), it is fetched from the server with the session
 * token and cached locally. updateView shows the switch and hint only when the mode is known;
 * otherwise it adds a "刷新" menu item that re-runs loadWorkType. It also fills in fixed numbers for
 * each mode. Tapping the other mode sends the choice to the server, and the local value changes
 * only after the server call succeeds.
 */
package com.zallabex.zmnmodule.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network.NetCallback;
import com.zallabex.zmnmodule.network.RetrofitUtil;
import com.zallabex.zmnmodule.network.RxHelper;
import com.zallabex.zmnmodule.network.bean.TrackCardSettingBean;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class TrackCardSettingActivity extends MzTitleBarActivity {

    /**
     * -1 means unknown; it stays -1 until the preference or server supplies a value.
     */
    private int workType = -1;//巡护类型： 0=步巡，1=车巡，且只能选一种模式

    private TextView walkTv, motorTv;//步巡，车巡
    private TextView maxTimeTv, intervalTimeTv;//激活时长，定位间隔
    private LinearLayout switchLayout;
    private LinearLayout trackHintLayout;

    private LoadingDialog loadingDialog;

    private void loadWorkType() {

        // This local variable shadows the field; the field is set only when a stored value exists.
        int workType = AppSettings.getInstance().getInt("workType", -1);
        if (workType != -1) {
            this.workType = workType;
            updateView();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", UserSession.getInstance().getToken());
            showLoading();
            RxHelper.deploy(RetrofitUtil.getRetrofit().getSettings(RxHelper.dataDispose(params)), new NetCallback<TrackCardSettingBean>() {
                @Override
                public void onCompleted(TrackCardSettingBean trackCardSettingBean) {
                    dismissLoadingDialog();
                    // A null response hides the loading dialog but leaves the mode and the view
                    // unchanged.
                    if (trackCardSettingBean != null) {
                        TrackCardSettingActivity.this.workType = trackCardSettingBean.getWorkType();
                        AppSettings.getInstance().setInt("workType", TrackCardSettingActivity.this.workType);
                        updateView();
                    }
                }

                @Override
                public void onFailed(String ret) {
                    super.onFailed(ret);
                    dismissLoadingDialog();
                    DialogHelper.showMessage(TrackCardSettingActivity.this, "获取巡护类型失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
                    // With workType still -1, updateView hides the switch and offers the refresh
                    // item.
                    updateView();
                }
            });
        }
    }

    private void updateView() {
        if (workType == -1) {
            switchLayout.setVisibility(View.INVISIBLE);
            trackHintLayout.setVisibility(View.INVISIBLE);
            ChoiceItem item = new ChoiceItem("刷新", new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    loadWorkType();
                }
            });
            addMenuItem(item);
        } else {
            switchLayout.setVisibility(View.VISIBLE);
            trackHintLayout.setVisibility(View.VISIBLE);
            removeMenuItemByKey("刷新");
        }
        if (workType == 0) { // 0:步巡
            walkTv.setTextColor(getResources().getColor(R.color.white));
            walkTv.setBackground(getResources().getDrawable(R.drawable.switch_bg_selected));
            motorTv.setTextColor(getResources().getColor(R.color.text_color));
            motorTv.setBackground(null);
            // Fixed display values per mode: walking shows 80 and 6, vehicle shows 40 and 3.
            maxTimeTv.setText("80");
            intervalTimeTv.setText("6");
        } else if (workType == 1) { // 1:车巡
            walkTv.setTextColor(getResources().getColor(R.color.text_color));
            walkTv.setBackground(null);
            motorTv.setTextColor(getResources().getColor(R.color.white));
            motorTv.setBackground(getResources().getDrawable(R.drawable.switch_bg_selected));
            maxTimeTv.setText("40");
            intervalTimeTv.setText("3");
        }
    }

    /**
     * @param type 巡护类型  0：步巡  1：车巡
     */
    private void saveWorkType(final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserSession.getInstance().getToken());
        // The server receives the mode as its decimal string, "0" or "1".
        params.put("workType", String.valueOf(type));
        showLoading();
        RxHelper.deploy(RetrofitUtil.getRetrofit().setSettings(RxHelper.dataDispose(params)), new NetCallback() {
            @Override
            public void onCompleted(Object o) {
                dismissLoadingDialog();
                //存储类型到本地
                AppSettings.getInstance().setInt("workType", type);
                workType = type;
                updateView();
            }

            @Override
            public void onFailed(String ret) {
                super.onFailed(ret);
                dismissLoadingDialog();
                DialogHelper.showMessage(TrackCardSettingActivity.this, "设置巡护类型失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
            }
        });
    }

    private void initView() {

        walkTv = findViewById(R.id.walk_tv);
        motorTv = findViewById(R.id.motor_tv);
        maxTimeTv = findViewById(R.id.max_time);
        intervalTimeTv = findViewById(R.id.interval_time);
        switchLayout = findViewById(R.id.switch_layout);
        trackHintLayout = findViewById(R.id.track_hint_layout);

        // Each tap acts only when switching to the other mode. Tapping the current mode, or any
        // mode while it is unknown, does nothing.
        walkTv.setOnClickListener(v -> {
            if (workType == 1) {
                saveWorkType(0);
            }
        });
        motorTv.setOnClickListener(v -> {
            if (workType == 0) {
                saveWorkType(1);
            }
        });
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        // The dialog is created on first use and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        loadingDialog.show();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_track_card_setting);
        setTitle("巡护卡设置");
        // Views must be bound before loadWorkType, which may call updateView immediately.
        initView();
        loadWorkType();
    }


}
