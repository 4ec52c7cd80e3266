/*
 * Shows and manages a single patrol card bound over Bluetooth. It paints the binding and
 * connection state, the card version and the new-firmware marker, and routes taps to scanning,
 * manual binding, firmware upgrade, log retrieval, instructions and unbinding. On creation it adds
 * the toolbar scan button, looks up views in initView and then paints the stored state with
 * refreshBindState. On every resume it registers a Bluetooth event listener on PatrolCardModel,
 * whose callbacks repaint the same views on the UI thread. Codes from the scanner or the search
 * screen pass through onResultReceived into showBindDialog, whose bind button hands the typed text
 * to bindDevice, which builds a colon-separated MAC, stores it through CardBindingManager and
 * repaints.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bluetooth2.CardInfo;
import com.zallabex.zmnmodule.bluetooth2.CommandFrame;
import com.zallabex.zmnmodule.card.BluetoothEventAdapter;
import com.zallabex.zmnmodule.card.CardBindingManager;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.sos.DeviceInfoUtil;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.network.wget.DownloadUtil;
import com.zallabex.zmnmodule.patrolcards.bluetooth.SearchBlueToothActivity;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import yangxixi.zxinglib.CaptureActivity;

import java.util.List;

/**
 * Binding data lives in the CardBindingManager and CardBindingState singletons; the activity keeps
 * only view references and rereads that state whenever it repaints.
 */
public class XhCardActivity extends BaseZHActivity {
    private LinearLayout bindLayout;//手动输入绑定方式布局
    private LinearLayout scanCodeLayout;//扫描二维码绑定
    private LinearLayout firmwareUpdateLayout;//固件升级
    private LinearLayout clearCacheLayout;//清除缓存
    private LinearLayout factoryResetLayout;//恢复出厂设置
    private TextView bluetoothStateText;//绑定连接状态
    private TextView bluetoothInfoText;//绑定连接的蓝牙信息
    private TextView versionText;//巡护卡版本
    private ImageView newOtaImage;//是否有最新固件版本
    private LinearLayout instructionsLayout;//使用说明
    private LinearLayout unbindLayout;//解绑
    private ImageView upgradeImage;//升级图标
    private ImageView unbindImage;//解绑图标
    private TextView upgradeText;//升级文字
    private TextView unbindText;//解绑文字
    private ImageView pointToHintImage;//指向提示图标
    private TextView pointToHintText;//指向提示文字

    /**
     * Reassigned on each showBindDialog call, so the bind button reads the input of the most
     * recently inflated dialog.
     */
    private EditText macEdit;//蓝牙ID
    /**
     * Like macEdit, replaced by every showBindDialog call and set from its type.
     */
    private TextView titleText;//绑定对话框标题
    private TextView contentText;//绑定对话框描述
    /**
     * Created lazily by showLoading and reused afterwards; null until the first log request.
     */
    private LoadingDialog loadingDialog;//对话框

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.xh_activity_card);
        setTitle("我的巡护卡");
        // The toolbar scan button does the same as the scan row in clickListener: with Bluetooth
        // off it only asks to switch it on, and the user must tap again to reach the scanner.
        addMenuItem(new ChoiceItem(R.drawable.img_saoyisao, new SafeClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick_try(View v) throws Exception {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else {
                    Intent openCameraIntent = new Intent(context, CaptureActivity.class);
                    openCameraIntent.setAction("com.google.zxing.client.android.SCAN");
                    openCameraIntent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,RSS_14,RSS_EXPANDED");
                    // Request code 0 lets onResultReceived tell the scanner's result from the
                    // Bluetooth search screen, which uses code 2.
                    startActivityForResult(openCameraIntent, 0);
                }
            }
        }));
        findMenuView("").setContentDescription("扫一扫");
        reportMessage("我的巡护卡界面");
        // initView must run before refreshBindState, because refreshBindState hides
        // pointToHintImage and pointToHintText, which only initView assigns.
        initView();
        refreshBindState();
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    /**
     * Repaints the status block from the stored bind state: the upgrade and unbind icons turn grey
     * or active, the status text and its colour change, and the card id is shown or cleared. The
     * bind hint is hidden first and shown again only for the unbound case; a state outside the
     * five listed values leaves everything except the hint as it was.
     */
    private void refreshBindState() {
        upgradeImage=findViewById(R.id.upgrade_img);
        upgradeText=findViewById(R.id.upgrade_text);
        unbindImage=findViewById(R.id.unbind_img);
        unbindText=findViewById(R.id.unbind_text);
        ImageView explainImage=findViewById(R.id.explain_img);//使用说明
        TextView explainText=findViewById(R.id.explain_text);//使用说明
        pointToHintImage.setVisibility(View.GONE);
        pointToHintText.setVisibility(View.GONE);

        // The state is read from CardBindingManager on every call, so the repaint reflects the
        // stored binding rather than the last Bluetooth callback.
        int state = CardBindingManager.getInstance().getBindState(XhCardActivity.this.context);
        /**
         * -2 那么未绑定
         * -3 那么就是未连接
         * 0那么就是正在连接
         * -4表示绑定了  还没连接
         * 1表示已经连接上了
         */
        if (state == -2) {
            bluetoothStateText.setText("未绑定");
            bluetoothInfoText.setText("");
            upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
            upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
            unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebanghui));
            unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
            pointToHintImage.setVisibility(View.VISIBLE);
            pointToHintText.setVisibility(View.VISIBLE);
            bluetoothStateText.setTextColor(context.getResources().getColor(R.color.sbc_header_text));
        }
        else if (state == -4) {
            upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
            upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
            unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
            unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
            String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
            bluetoothStateText.setText("等待连接");
            bluetoothStateText.setTextColor(context.getResources().getColor(R.color.sbc_header_text));
            // An id stored with the SN---- prefix is shown without its first six characters, e.g.
            // "SN----1234" shows as "1234"; any other value is shown unchanged.
            bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
        }
        else if (state == -3) {
            upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
            upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
            unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
            unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
            bluetoothStateText.setText("未连接");
            bluetoothStateText.setTextColor(context.getResources().getColor(R.color.sbc_header_text));
            bluetoothInfoText.setText("");
        }
        else if (state == 0) {
            upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
            upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
            unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
            unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
            String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
            bluetoothStateText.setText("正在连接");
            bluetoothStateText.setTextColor(context.getResources().getColor(R.color.sbc_header_text));
            bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
        }
        else if (state == 1) {
            // Only a connected card (state 1) gets the active upgrade icon and a green status;
            // every other state keeps the upgrade entry greyed.
            upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengji));
            upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
            unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
            unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
            String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
            bluetoothStateText.setText("已连接");
            bluetoothStateText.setTextColor(context.getResources().getColor(R.color.green));
            bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
        }
    }

    /**
     * Compares the version from the card callback with the value from getCardNumber to toggle the
     * new-firmware marker, and does nothing while there is no callback or it has no version. Each
     * string is cut to characters 1 to 5, its dots removed and the rest parsed as an integer, e.g.
     * "V1.2.3-x" gives "1.2.3", then 123, so both need at least six characters and only digits and
     * dots in that range.
     */
    private void updateOtaHint() {
        String tvVersion = CardBindingState.getInstance().getCardNumber();
        if (CardBindingState.getInstance().getCallback()!=null && !TextUtils.isEmpty(CardBindingState.getInstance().getCallback().getVersion())){
            String sessionVersion = CardBindingState.getInstance().getCallback().getVersion();
            int session = Integer.valueOf(sessionVersion.substring(1, 6).replace(".", ""));
            if (!TextUtils.isEmpty(tvVersion)) {
                int showVersion = Integer.valueOf(tvVersion.substring(1, 6).replace(".", ""));
                // Equal numbers hide the marker; any difference, higher or lower, shows it.
                if (showVersion == session) {
                    XhCardActivity.this.newOtaImage.setVisibility(View.GONE);
                } else {
                    XhCardActivity.this.newOtaImage.setVisibility(View.VISIBLE);
                }
            } else {
                // With no stored value to compare against, DownloadUtil.downOtaInfoText is called
                // instead, and the marker keeps its current visibility on this pass.
                DownloadUtil.downOtaInfoText(XhCardActivity.this, null);
            }
        }
    }

    /**
     * Installs the Bluetooth event listener on the PatrolCardModel singleton; onSafeResume calls
     * this on every resume. Each callback posts its work to the UI thread, so views are touched
     * only there.
     */
    private void registerStatusCallback() {
        PatrolCardModel.getInstance().setTrackListener(new BluetoothEventAdapter() {
            @Override
            public void onEnabledChanged(boolean enable) {
                XhCardActivity.this.runOnUiThread(() -> {
                    // While the binding state reports pending, enable changes are ignored and the
                    // views keep their current look.
                    if (CardBindingState.getInstance().isPending()) {
                        return;
                    }
                    // Bluetooth switched off: the card is shown as connecting with its id, the
                    // version text is cleared and any loading dialog is closed.
                    if (!enable) {
                        XhCardActivity.this.upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
                        XhCardActivity.this.upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
                        XhCardActivity.this.unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
                        XhCardActivity.this.unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
                        XhCardActivity.this.bluetoothStateText.setText("正在连接");
                        XhCardActivity.this.bluetoothStateText.setTextColor(XhCardActivity.this.context.getResources().getColor(R.color.sbc_header_text));
                        String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
                        XhCardActivity.this.bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
                        XhCardActivity.this.versionText.setText("");
                        XhCardActivity.this.dismissLoading();
                    } else {
                        // Bluetooth on with the card flow running: the connected look is painted
                        // and the model is told to start scanning.
                        if (CardBindingState.getInstance().isFlowStarted()) {//已连接
                            XhCardActivity.this.upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengji));
                            XhCardActivity.this.upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
                            XhCardActivity.this.unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
                            XhCardActivity.this.unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
                            XhCardActivity.this.bluetoothStateText.setText("已连接");
                            XhCardActivity.this.bluetoothStateText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.green));
                            String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
                            XhCardActivity.this.bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
                            PatrolCardModel.getInstance().startScan();
                        } else {//未连接
                            XhCardActivity.this.upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
                            XhCardActivity.this.upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
                            XhCardActivity.this.unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebang));
                            XhCardActivity.this.unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.contents_text));
                            XhCardActivity.this.bluetoothStateText.setText("正在连接");
                            XhCardActivity.this.bluetoothStateText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.sbc_header_text));
                            String bluetoothMac = CardBindingState.getInstance().getBluetoothMacInfo(context);
                            XhCardActivity.this.bluetoothInfoText.setText(bluetoothMac.startsWith("SN----") ? bluetoothMac.substring(6, bluetoothMac.length()) : bluetoothMac);
                            XhCardActivity.this.versionText.setText("");
                        }
                        // Both enabled branches end here, closing any loading dialog left open by
                        // a log request.
                        XhCardActivity.this.dismissLoading();
                    }
                });
            }

            @Override
            public void onSessionStarted(CardInfo sessionInfo) {
                XhCardActivity.this.runOnUiThread(() -> {
                    // A new session supplies the card's version for display; the new-firmware
                    // marker is then recomputed from the stored binding state.
                    XhCardActivity.this.versionText.setText(sessionInfo.getVersion());
                    XhCardActivity.this.updateOtaHint();
                });
            }

            @Override
            public void onMessage(List<CommandFrame> frames) {
                // The card's log came, or its wait timed out: the log button's dialog closes.
                XhCardActivity.this.runOnUiThread(() -> XhCardActivity.this.dismissLoading());
            }
        });
    }

    /**
     * Looks up the layout's views into fields and attaches the one clickListener to every row,
     * including the log row, which has no field of its own.
     */
    private void initView() {
        bindLayout = findViewById(R.id.ll_bind);
        scanCodeLayout = findViewById(R.id.ll_scan_code);
        firmwareUpdateLayout = findViewById(R.id.ll_firmware_update);
        clearCacheLayout = findViewById(R.id.ll_clear_cache);
        factoryResetLayout = findViewById(R.id.ll_factory_reset);
        bluetoothStateText = findViewById(R.id.tv_bluetooth_state);
        bluetoothInfoText = findViewById(R.id.bluetooth_info);
        versionText = findViewById(R.id.version_text);
        newOtaImage = findViewById(R.id.ishave_new_ota);
        instructionsLayout = findViewById(R.id.ll_instructions);
        unbindLayout = findViewById(R.id.ll_unbind);
        // The upgrade and unbind views are looked up here and again in refreshBindState; both
        // lookups use the same ids.
        upgradeImage=findViewById(R.id.upgrade_img);
        upgradeText=findViewById(R.id.upgrade_text);
        unbindImage=findViewById(R.id.unbind_img);
        unbindText=findViewById(R.id.unbind_text);
        ImageView explainImage=findViewById(R.id.explain_img);//使用说明
        TextView explainText=findViewById(R.id.explain_text);//使用说明
        pointToHintImage=findViewById(R.id.point_to_hint_img);
        pointToHintText=findViewById(R.id.point_to_hint_text);
        
        bindLayout.setOnClickListener(clickListener);
        scanCodeLayout.setOnClickListener(clickListener);
        firmwareUpdateLayout.setOnClickListener(clickListener);
        clearCacheLayout.setOnClickListener(clickListener);
        factoryResetLayout.setOnClickListener(clickListener);
        instructionsLayout.setOnClickListener(clickListener);
        unbindLayout.setOnClickListener(clickListener);
        findViewById(R.id.ll_get_log).setOnClickListener(clickListener);
    }

    /**
     * One listener serves every row and branches on the clicked view's id; an id not listed does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ll_scan_code) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else {
                    Intent openCameraIntent = new Intent(XhCardActivity.this.context, CaptureActivity.class);
                    openCameraIntent.setAction("com.google.zxing.client.android.SCAN");
                    openCameraIntent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,RSS_14,RSS_EXPANDED");
                    startActivityForResult(openCameraIntent, 0);
                }
            } else if (view.getId() == R.id.ll_firmware_update) {
                // Firmware upgrade opens OtaActivity only when three checks pass in order: the
                // card flow is running, no patrol is being tracked, and some network is connected.
                // The first failing check shows its message and stops.
                if (!CardBindingState.getInstance().isFlowStarted()) {
                    DialogHelper.showMessage(context, "检测到您未连接到巡护卡，无法进行固件升级");
                    return;
                }
                if (TrackManager.getInstance().isTracking()){
                    DialogHelper.showMessage(context, "请先结束巡护，再尝试进行固件升级");
                    return;
                }
                if (!isNetworkConnected(context)){
                    DialogHelper.showMessage(context, "请您检测网络状态，再尝试进行固件升级");
                    return;
                }
                Intent intent = new Intent(XhCardActivity.this, OtaActivity.class);
                XhCardActivity.this.startActivity(intent);
            } else if (view.getId() == R.id.ll_clear_cache) {
                ToastUtils.showToast(XhCardActivity.this.context, "功能正在开发，敬请期待。");
            } else if (view.getId() == R.id.ll_factory_reset) {
                ToastUtils.showToast(XhCardActivity.this.context, "功能正在开发，敬请期待。");
            } else if (view.getId() == R.id.ll_get_log) {
                if (CardBindingState.getInstance().isFlowStarted()) {
                    // The loading dialog opened here is closed through dismissLoading when the
                    // card's log comes or Bluetooth changes.
                    XhCardActivity.this.showLoading();

                    PatrolCardModel.getInstance().isBluetoothEnabled();
                } else {
                    ToastUtils.showToast(XhCardActivity.this.context, "未连接巡护卡");
                }
            } else if (view.getId() == R.id.ll_unbind) {
                // Unbinding is refused while the track pattern is 1, before the stored MAC is even
                // read.
                if (TrackManager.getInstance().getTrackPattern()==1){
                    DialogHelper.showMessage(XhCardActivity.this.context, "解绑失败，结束巡护后重试");
                    return;
                }
                String mac = CardBindingState.getInstance().getBluetoothMac(XhCardActivity.this.context);
                if (TextUtils.isEmpty(mac)) {
                    ToastUtils.showToast(XhCardActivity.this.context, "未绑定巡护卡");
                } else {
                    // The unbind attempt is logged with a timestamp before the confirmation
                    // appears, so it is logged even if the user cancels.
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "蓝牙解除绑定卡：" + mac);
                    DialogHelper.showMessageWithButtons(XhCardActivity.this.context, "提示",
                            "巡护卡解绑后将不会进行自动连接",
                            "取消", "确认解绑", new DialogHelper.SafeClickListener() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) throws Exception {
                                    // Only the confirm button acts: the stored MAC and code are
                                    // overwritten with empty strings, scanning stops, and the
                                    // views get the same unbound look that refreshBindState paints
                                    // for state -2.
                                    if (view.getId() == R.id.dialog_sure) {
                                        CardBindingState.getInstance().bindBluetooth(XhCardActivity.this.context, "","");
                                        PatrolCardModel.getInstance().stopScan();
                                        XhCardActivity.this.bluetoothStateText.setText("未绑定");
                                        XhCardActivity.this.bluetoothStateText.setTextColor(context.getResources().getColor(R.color.sbc_header_text));
                                        XhCardActivity.this.bluetoothInfoText.setText("");
                                        XhCardActivity.this.upgradeImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_gujianshengjihui));
                                        XhCardActivity.this.upgradeText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
                                        XhCardActivity.this.unbindImage.setImageDrawable(XhCardActivity.this.getResources().getDrawable(R.drawable.ic_jiebanghui));
                                        XhCardActivity.this.unbindText.setTextColor(XhCardActivity.this.getResources().getColor(R.color.xh_camera_border));
                                        XhCardActivity.this.pointToHintImage.setVisibility(View.VISIBLE);
                                        XhCardActivity.this.pointToHintText.setVisibility(View.VISIBLE);
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            } else if (view.getId() == R.id.ll_instructions) {
                Intent intent = new Intent(XhCardActivity.this, CardExplainActivity.class);
                // The instructions screen receives the type extra "explain".
                intent.putExtra("type","explain");
                XhCardActivity.this.startActivity(intent);
            } else if (view.getId() == R.id.ll_bind) {
                // Type 1 opens an empty manual-entry dialog.
                XhCardActivity.this.showBindDialog(1, "");
            }
        }
    };

    //绑定巡护卡输入对话框
    private void showBindDialog(int type, String mac) {

        // Builds a fresh input dialog on each call, with mac prefilled. The type picks the texts:
        // 1 for manual entry, 2 to confirm a code from the scanner or search screen, 3 to retry
        // after a failed bind; any other value keeps the layout's own texts.
        View view = LayoutInflater.from(context).inflate(R.layout.xh_eidtview_popup, null);
        // The dialog's views are stored in fields, replacing those of any earlier dialog.
        titleText = view.findViewById(R.id.title);
        contentText = view.findViewById(R.id.content);
        macEdit = view.findViewById(R.id.edit_mac);
        macEdit.setText(mac);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);

        // 关闭按钮事件
        dialog.setNegativeButton("关闭", (l, u) -> {
            l.dismiss();
        });
        dialog.setPositiveButton("绑定", (l, u) -> {
            // The typed code is upper-cased before binding. This dialog closes after bindDevice
            // returns, even when bindDevice opened a failure dialog, which is a separate dialog
            // and stays open.
            bindDevice(macEdit.getText().toString().toUpperCase(), type, l);
            l.dismiss();
        });

        AlertDialog aaa = dialog.create();
        aaa.setCanceledOnTouchOutside(false);
        aaa.show();

        WindowManager.LayoutParams params = aaa.getWindow().getAttributes();
        // The dialog is centred and nine tenths of the screen wide, e.g. 972 pixels on a
        // 1080-pixel screen; integer division rounds the width down.
        params.width = DeviceInfoUtil.getScreenWidth(context) * 9 / 10;
        params.gravity = Gravity.CENTER;
        aaa.getWindow().setAttributes(params);

        switch (type) {
            case 1:
                titleText.setText("绑定巡护卡");
                contentText.setText("请输入巡护卡机身条形码下方编号,然后进行绑定");
                break;
            case 2:
                titleText.setText("绑定确认");
                contentText.setText("请确认输入框中编号和巡护卡机身条形码下方编号是否一致，可进行编辑修改");

                break;
            case 3:
                titleText.setText("绑定失败!");
                contentText.setText("请确认输入框中编号和巡护卡机身条形码下方编号是否一致，可进行编辑修改");

                break;
        }

    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);

        // Request 0 is the scanner: result 200 carries the scanned text under "codedContent" and
        // opens a confirm dialog, 201 asks for manual entry, and 202 opens the Bluetooth search
        // screen with request 2. Request 2 returns the chosen device under "mac", which also opens
        // a confirm dialog. A null data intent is ignored in both cases.
        if (requestCode == 0 && data != null) {
            if (resultCode == 200 && data != null) {//扫码
                String scanResult = data.getExtras().getString("codedContent");
                showBindDialog(2, scanResult);
            } else if (resultCode == 201) {//手动绑定
                showBindDialog(1, "");
            } else if (resultCode == 202) {//蓝牙搜索
                Intent searchIntent = new Intent(this, SearchBlueToothActivity.class);
                startActivityForResult(searchIntent, 2);
            }
        } else if (requestCode == 2 && data != null) {
            showBindDialog(2, data.getStringExtra("mac"));
        }
    }

    private void bindDevice(String bindCode, int type, DialogInterface l) {
        // Empty codes and codes shorter than 12 characters are rejected at once with a toast and a
        // failure dialog holding the typed text.
        if (TextUtils.isEmpty(bindCode) || bindCode.length() < 12) {
            ToastUtils.showToast(XhCardActivity.this.context, "验证失败，请确认条形码是否正确");
            showBindDialog(3, bindCode);
            return;
        }
        String macSrc = bindCode;
        // Longer codes lose their first four characters, e.g. "ABCD112233445566" leaves
        // "112233445566"; a code of exactly 12 characters is used as it is.
        if (bindCode.length() > 12) {
            macSrc = bindCode.substring(4, bindCode.length());
        }
        // A colon is put after every two characters and the trailing one is removed, so
        // "112233445566" becomes "11:22:33:44:55:66".
        String macFormat = macSrc.replaceAll("(.{2})", "$1:");
        String mac = macFormat.substring(0, macFormat.length() - 1);
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice throws on a malformed address, e.g. a 14-character code leaves ten
            // characters and "11:22:33:44:55". Any exception here shows the failure dialog and
            // nothing is stored.
            bluetoothAdapter.getRemoteDevice(mac);
        } catch (Exception e) {
            showBindDialog(3, bindCode);
            return;
        }

        // The binding manager receives both the formatted MAC and the code as entered.
        CardBindingManager.getInstance().bindCard(context, mac, bindCode);

        // The status block is then repainted from the newly stored state.
        XhCardActivity.this.runOnUiThread(() -> refreshBindState());

    }

    @Override
    public void dismissLoading() {
        // Closes the shared loading dialog only if it exists and is showing; with no dialog open,
        // a call does nothing.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        // A single LoadingDialog is created on first use and reused for later requests.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(XhCardActivity.this, "等待...", R.anim.frame);
        }
        loadingDialog.show();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // The listener is registered again on each resume. The version text is filled from the
        // callback when it has a version, and the new-firmware marker is recomputed after that.
        registerStatusCallback();//蓝牙状态监听
        if (CardBindingState.getInstance().getCallback()!=null && !TextUtils.isEmpty(CardBindingState.getInstance().getCallback().getVersion())){
            versionText.setText(CardBindingState.getInstance().getCallback().getVersion());
        }
        updateOtaHint();
    }

    //判断网络连接是否可用
    public boolean isNetworkConnected(Context context) {
        // Returns true as soon as any network the system lists is in the CONNECTED state; with no
        // ConnectivityManager or no network list the result stays false.
        boolean status = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
        } else {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        status = true;
                        break;
                    }
                }
            }
        }
        return status;
    }
}
