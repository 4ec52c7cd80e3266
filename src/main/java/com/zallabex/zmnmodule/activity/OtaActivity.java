/*
 * Checks whether the connected patrol card's firmware is older than the server's and lets the user
 * start an upgrade. On start it registers a session listener and starts a card scan, so
 * connection, version and battery appear once a session begins. It then downloads the firmware
 * info and compares version strings held in CardBindingState. The battery label text doubles as
 * state: the download button reads it back to decide whether to open OtaProcessActivity, which
 * replaces this screen.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.network.wget.DownloadUtil;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

public class OtaActivity extends BaseZHActivity {

    private TextView isNewVersionText;
    private TextView currentVersionText;
    private TextView newVersionText;
    private TextView checkLogText;
    private TextView linkMacText;
    private TextView electricQuantityText;
    private ImageView electricQuantityStateView;
    private Button downloadUpdateButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setContentView(R.layout.activity_ota);
        setTitle("巡护卡固件升级");
        reportMessage("巡护卡固件升级界面");
        initView();

        checkNewVersion();
    }

    private void checkNewVersion() {
        // The listener is set before the scan starts, so a session reported by the scan is not
        // missed.
        registerStateListener();
        PatrolCardModel.getInstance().startScan();

        showLoading("请等待...");
        DownloadUtil.downOtaInfoText(this, new DownloadUtil.DownFileCallback() {
            @Override
            public void fail() {
                dismissLoading();
                ToastUtils.showToast(context, "获取固件版本失败，服务器繁忙请稍后再试");
            }

            @Override
            public void succeed() {
                dismissLoading();
                // Both versions come from CardBindingState: getCardNumber() holds the server
                // version after the info download, and getCallback() holds the card info last
                // stored there.
                String systemVersion = CardBindingState.getInstance().getCardNumber();
                if (!TextUtils.isEmpty(systemVersion)) {
                    newVersionText.setText(systemVersion);
                    // Drops the first character, keeps the next five and removes the dots, e.g.
                    // "V1.2.3" gives "1.2.3" and then 123. Both strings need at least six
                    // characters, and only digits once the dots are removed, for Integer.valueOf
                    // to parse them.
                    int devVersion = Integer.valueOf(CardBindingState.getInstance().getCallback().getVersion().substring(1, 6).replace(".", ""));
                    int sysVersion = Integer.valueOf(systemVersion.substring(1, 6).replace(".", ""));
                    if (sysVersion == devVersion) {
                        isNewVersionText.setText("已更新至最新版!");
                        downloadUpdateButton.setVisibility(View.GONE);
                    } else if(sysVersion>devVersion){
                        isNewVersionText.setText("发现新版本!");
                        downloadUpdateButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void registerStateListener() {
        PatrolCardModel.getInstance().setTrackListener(new BluetoothEventAdapter() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onSessionStarted(CardInfo callback) {
                runOnUiThread(() -> {
                    currentVersionText.setText("当前版本：" + callback.getVersion());
                    linkMacText.setText("巡护卡已连接");
                    // The battery level arrives as a string and is parsed here; a level of exactly
                    // 30 counts as low.
                    if (Integer.valueOf(callback.getBatteryLevel()) > 30) {
                        // The download button's click handler compares this exact text, so
                        // changing it here means changing it there too.
                        electricQuantityText.setText("剩余电量大于30%");
                        electricQuantityText.setTextColor(getResources().getColor(R.color.listview_division_color));
                        electricQuantityStateView.setImageDrawable(OtaActivity.this.getResources().getDrawable(R.drawable.img_gou));
                    } else {
                        electricQuantityText.setText("剩余电量小于30%");
                        electricQuantityText.setTextColor(getResources().getColor(R.color.solid_red));
                        electricQuantityStateView.setImageDrawable(OtaActivity.this.getResources().getDrawable(R.drawable.img_weilianjie));
                    }
                });
            }
        });
    }

    private void initView() {
        isNewVersionText = findViewById(R.id.is_new_version);
        currentVersionText = findViewById(R.id.current_version);
        newVersionText = findViewById(R.id.new_version);
        checkLogText = findViewById(R.id.check_log);
        linkMacText = findViewById(R.id.link_mac);
        ImageView linkStateView = findViewById(R.id.link_mac_state);
        electricQuantityText = findViewById(R.id.electric_quantity);
        electricQuantityStateView = findViewById(R.id.electric_quantity_state);
        downloadUpdateButton = findViewById(R.id.download_update);

        checkLogText.setOnClickListener(v -> {
            startActivity(new Intent(this, OtaLogActivity.class));
        });

        downloadUpdateButton.setOnClickListener(v -> {
            // Without a started flow, the upgrade screen is not opened.
            if (!CardBindingState.getInstance().isFlowStarted()) {
                DialogHelper.showMessage(context, "未连接巡护卡，请连接后重试");
                return;
            }
            if (electricQuantityText.getText().equals("剩余电量大于30%")) {
                startActivity(new Intent(this, OtaProcessActivity.class));
                // Finishing here means that leaving the upgrade screen does not return to an
                // out-of-date version check.
                finish();
            } else {
                DialogHelper.showMessage(context, "巡护卡电量小于30%，请充电后重试");
            }
        });
    }

    // 显示加载框
    @Override
    public void showLoading(String message) {
        // Each call makes a new dialog and keeps only the latest one in the field, so
        // dismissLoading closes only the most recent dialog.
        loadingDialog = new LoadingDialog(this, message, R.anim.frame);
        loadingDialog.show();
    }

    // 隐藏加载框
    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
