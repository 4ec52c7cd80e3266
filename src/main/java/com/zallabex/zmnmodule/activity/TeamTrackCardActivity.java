/*
 * Lists the team members bound to patrol cards and lets the user delete a binding, open a
 * tracking-sync screen for a card, or bind a new card to a member's phone number. onInitialize
 * builds the list, stops any card scan and loads the members. Binding runs in this order: the add
 * button opens a barcode scanner (request 0), onResultReceived opens showBindDialog, then
 * validateAndBind, then bindUserByTel2, which starts TrackSyncActivity (request 1). When that
 * activity returns, the list is reloaded. All three network calls share one lazily created loading
 * dialog.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.card.ModeManager;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network.NetCallback;
import com.zallabex.zmnmodule.network.RetrofitUtil;
import com.zallabex.zmnmodule.network.RxHelper;
import com.zallabex.zmnmodule.network.bean.TeamPersonnelInfo;
import com.zallabex.zmnmodule.network.bean.TeamPersonnelListBean;
import com.zallabex.zmnmodule.patrolcards.bluetooth.SearchBlueToothActivity;
import com.zallabex.zmnmodule.sos.DeviceInfoUtil;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.utils.weight.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import yangxixi.zxinglib.CaptureActivity;

public class TeamTrackCardActivity extends MzTitleBarActivity {
    private RecyclerView recyclerView;
    private BaseQuickAdapter<TeamPersonnelListBean.PageDataBean.PersonneBean, BaseViewHolder> adapter;
    private Button addCardButton;

    /**
     * Sent as the page size together with page index "1", so the whole member list is fetched in a
     * single page.
     */
    private String pageSize = "1000000";
    private String pageIndex = "1";
    /**
     * These four views are reassigned each time showBindDialog inflates a new popup. The bind
     * button reads macEdit and phoneEdit when it is clicked, so they always point at the most
     * recently shown dialog.
     */
    private TextView titleText, contentText;
    private EditText macEdit, phoneEdit;
    /**
     * Created on the first showLoading call and reused by every later request.
     */
    private LoadingDialog loadingDialog;

    /**
     * Every response path first calls dismissLoadingDialog() so the loading dialog opened here is always
     * closed. Error dialogs are skipped once the activity is finishing.
     */
    private void loadMemberList() {
        // The token and paging values go through RxHelper.dataDispose before being handed to the
        // getMemberList call.
        Map<String, String> map = new HashMap<>();
        map.put("token", UserSession.getInstance().getToken());
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        showLoading();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "团队巡护卡绑定列表请求");
        RetrofitUtil.getRetrofit().getMemberList(RxHelper.dataDispose(map)).enqueue(new Callback<TeamPersonnelListBean>() {
            @Override
            public void onResponse(Call<TeamPersonnelListBean> call, Response<TeamPersonnelListBean> response) {
                dismissLoadingDialog();
                // The app-level code is only read after an HTTP 200 with a body. Only the code
                // "1000" replaces the list; any other code shows the server's message, and
                // transport errors show the connection-failure text.
                if (response.code() == 200 && response.body() != null) {
                    RunLogger.log(Build.VERSION.SDK_INT + "");
                    if (response.body().getCode().equals("1000")) {
                        TeamPersonnelListBean body = response.body();
                        // The body is serialized to JSON only for the run log.
                        String json = new com.google.gson.Gson().toJson(body);
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "团队巡护卡绑定列表请求结果:" + json);
                        if (body != null && body.getPageData() != null) {
                            List<TeamPersonnelListBean.PageDataBean.PersonneBean> list_temp = body.getPageData().getData();
                            // setNewData replaces the adapter's whole data set with this page, so
                            // rows from earlier loads never accumulate.
                            adapter.setNewData(list_temp);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (!isFinishing()) {
                            DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，请稍后再试。" + "\n" + "服务器返回信息：" + response.body().getMessage());
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    }
                }
            }

            @Override
            public void onFailure(Call<TeamPersonnelListBean> call, Throwable t) {
                dismissLoadingDialog();
                if (!isFinishing()) {
                    DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡绑定记录获取失败，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                }
            }
        });
    }

    /**
     * Accepts exactly 11 ASCII digits and nothing else. For example, "12345678901" passes, while
     * "+8612345678901" and "1234567890" fail. The case-insensitive flag has no effect on a
     * digits-only pattern.
     */
    public static boolean isValidPhone(String cellphone) {
        Pattern pattern = Pattern.compile("^\\d{11}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(cellphone);
        return matcher.matches();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseQuickAdapter<TeamPersonnelListBean.PageDataBean.PersonneBean, BaseViewHolder>(R.layout.team_personnel_item) {
            @Override
            protected void convert(BaseViewHolder helper, TeamPersonnelListBean.PageDataBean.PersonneBean item) {
                helper.setText(R.id.user_name, item.getUserName());
                helper.setText(R.id.phone_number, item.getUserTel());

                // Device ids with the 6-character "SN----" prefix show only the remainder, so
                // "SN----AABBCCDDEEFF" is shown as "AABBCCDDEEFF". Other ids are shown unchanged.
                if (item.getDeviceId().startsWith("SN----")) {
                    String macaddress = item.getDeviceId().substring(6, item.getDeviceId().length());
                    helper.setText(R.id.card_number, macaddress);

                } else {
                    helper.setText(R.id.card_number, item.getDeviceId());
                }
                // The department line is hidden when the org name is null or empty, so rows
                // without an organisation take less space.
                if (TextUtils.isEmpty(item.getOrgName())) {
                    helper.getView(R.id.department).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.department).setVisibility(View.VISIBLE);
                    helper.setText(R.id.department, item.getOrgName());
                }
                // Both the delete button and the whole row are registered as child click targets.
                // Without this, the listener below would never receive their clicks.
                helper.addOnClickListener(R.id.btnDelete);
                helper.addOnClickListener(R.id.teamlist_item_layout);
            }
        };
        // 为列表项注册子控件的触发器(这里是为了注册列表项中按钮的点击事件)
        adapter.setOnItemChildClickListener((BaseQuickAdapter.OnItemChildClickListener) (adapter1, view, position) -> {
            // The delete request is sent only from the dialog's confirm button; cancelling just
            // closes the dialog.
            if (view.getId() == R.id.btnDelete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示!");
                builder.setMessage("点击确定，删除巡护卡绑定记录。");
                builder.setPositiveButton("确认", (dialog1, which) -> deleteMember(position, (TeamPersonnelListBean.PageDataBean.PersonneBean) adapter1.getData().get(position)));
                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                AlertDialog dialog = builder.create();
                // If the activity is finishing, the dialog is built but never shown.
                if (isFinishing()) {
                    return;
                }
                dialog.show();
                // The width is applied after show(), at 90% of the screen width; a 1080-pixel
                // screen gives 972.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DeviceInfoUtil.getScreenWidth(context) * 9 / 10;
                params.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(params);
            } else if (view.getId() == R.id.teamlist_item_layout) {
                // The prefix to strip depends on the id length: 16 drops 4 characters, 18 drops 6
                // and 14 drops 2, so each of these lengths leaves 12. Any other length is used
                // whole.
                String deviceId = ((TeamPersonnelListBean.PageDataBean.PersonneBean) adapter1.getData().get(position)).getDeviceId();
                String macDigits = deviceId;
                if (deviceId.length() == 16) {
                    macDigits = deviceId.substring(4, deviceId.length());
                } else if (deviceId.length() == 18) {
                    macDigits = deviceId.substring(6, deviceId.length());
                } else if (deviceId.length() == 14) {
                    macDigits = deviceId.substring(2, deviceId.length());
                }

                // 这里进行正则替换，为12位的macaddress加入分隔符
                String tempMac = macDigits.replaceAll("(.{2})", "$1:");
                // The regex puts a colon after every pair, so "AABBCCDDEEFF" becomes
                // "AA:BB:CC:DD:EE:FF:". This line then drops the trailing colon.
                String toUpperCase = tempMac.substring(0, tempMac.length() - 1);
                // Records the colon-separated address together with the device id minus its first
                // two characters.
                CardBindingState.getInstance().bindBluetooth(this, toUpperCase, deviceId.substring(2,deviceId.length()));


                // Started with request code 1, so onResultReceived stops scanning and reloads the
                // list when the sync screen returns.
                TeamPersonnelListBean.PageDataBean.PersonneBean personne = (TeamPersonnelListBean.PageDataBean.PersonneBean) adapter1.getData().get(position);
                Intent intent = new Intent(TeamTrackCardActivity.this, TrackSyncActivity.class);
                intent.putExtra("toUpperCase", personne.getDeviceId());
                intent.putExtra("phoneNum", personne.getUserTel());
                intent.putExtra("recordTime", personne.getRecordTime());
                intent.putExtra("team_personnel_info", new TeamPersonnelInfo(personne.getUserId(), personne.getUserName(), personne.getUserTel(), personne.getOrgId(), personne.getOrgName()));
                startActivityForResult(intent, 1);
            }
        });
        recyclerView.setAdapter(adapter);
        addCardButton = findViewById(R.id.add_card_btn);
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // When Bluetooth is off, this click only turns it on; the user must press again to
                // reach the scanner.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else {
                    Intent intent = new Intent(context, CaptureActivity.class);
                    intent.setAction("com.google.zxing.client.android.SCAN");
                    // Limits the scanner to the listed one-dimensional barcode formats. Request
                    // code 0 routes its result to the scan branch of onResultReceived.
                    intent.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128," + "ITF,RSS_14,RSS_EXPANDED"); //只扫描某些制式
                    startActivityForResult(intent, 0);
                }
            }
        });

    }

    /**
     * Safe to call when no dialog was ever created or it is already closed.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading(){
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "等待...", R.anim.frame);
        }
        // The dialog is created even while the activity is finishing, but it is shown only when it
        // is not.
        if (!isFinishing()) loadingDialog.show();
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        // Only delegates to the base class; nothing here is released.
        super.onSafeDestroy();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_team_track_card);
        // setMode is called before the views are built and before the list request.
        ModeManager.getInstance().setMode(2);
        setTitle("团队巡护卡");
        initView();
        addTextMenuItem("设置", new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                Intent intent = new Intent(TeamTrackCardActivity.this, TrackCardSettingActivity.class);
                startActivity(intent);
            }
        });
        // Any running card scan is stopped before the list is requested; the same pair of calls
        // runs again after the sync screen returns.
        PatrolCardModel.getInstance().stopScan();
        loadMemberList();
    }

    /**
     * Does nothing when the row has no device id. The server call is keyed by the member's user
     * id, not by the device id.
     */
    private void deleteMember(int position, TeamPersonnelListBean.PageDataBean.PersonneBean personneBean) {
        if (personneBean.getDeviceId() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("token", UserSession.getInstance().getToken());
            map.put("deviceUserId", String.valueOf(personneBean.getUserId()));
            showLoading();
            RxHelper.deploy(RetrofitUtil.getRetrofit().deleteMemberByUserId(RxHelper.dataDispose(map)), new NetCallback() {
                @Override
                public void onCompleted(Object o) {
                    dismissLoadingDialog();
                    // On success, the row at the position captured when the dialog was opened is
                    // removed locally, without reloading the list from the server.
                    adapter.getData().remove(position);
                    adapter.notifyDataSetChanged();
                    if (!isFinishing()) {
                        DialogHelper.showMessage(TeamTrackCardActivity.this, "删除成功");
                    }
                }

                @Override
                public void onFailed(String message) {
                    super.onFailed(message);
                    dismissLoadingDialog();
                    if (!isFinishing()) {
                        DialogHelper.showMessage(TeamTrackCardActivity.this, "删除失败，与服务器连接失败，请检查设备网络情况，或稍后再试");
                    }
                }
            });
        }
    }

    /**
     * The type picks the texts: 1 is empty manual entry, 2 asks the user to confirm a prefilled
     * number and 3 reports a failed bind. cardnumber prefills the card field.
     */
    private void showBindDialog(int type, String cardnumber) {
        View showView = LayoutInflater.from(context).inflate(R.layout.xh_bind_personnel_popup, null);
        titleText = showView.findViewById(R.id.title);
        contentText = showView.findViewById(R.id.content);
        macEdit = showView.findViewById(R.id.edit_mac);
        macEdit.setText(cardnumber);
        phoneEdit = showView.findViewById(R.id.edit_phone);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(showView);
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        // The positive button is created without a listener and given one after show(). An
        // AlertDialog button wired this way does not close the dialog, so the dialog stays open
        // while input is invalid or the request fails.
        builder.setPositiveButton("绑定", null);
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it; only the close button or a successful bind
        // does.
        dialog.setCanceledOnTouchOutside(false);
        if (isFinishing()) {
            return;
        }
        dialog.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // comes after show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The card text is upper-cased before validation. BluetoothAdapter accepts only upper-case
        // hex addresses.
        button.setOnClickListener(view -> validateAndBind(macEdit.getText().toString().toUpperCase(), phoneEdit.getText().toString(), type, dialog));

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = DeviceInfoUtil.getScreenWidth(context) * 9 / 10;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        switch (type) {
            case 1:
                titleText.setText("绑定人员");
                contentText.setText("请输入巡护卡机身条形码下方编号,然后进行绑定");
                break;
            case 2:
                titleText.setText("绑定人员");
                contentText.setText("请确认输入内容和巡护卡机身条形码编号是否一致，可进行编辑修改。");
                break;
            case 3:
                titleText.setText("绑定人员失败!");
                contentText.setText("请确认输入内容和巡护卡机身条形码编号是否一致，可进行编辑修改。");
                break;
        }
    }

    private void validateAndBind(String toUpperCase, String phone, int type, AlertDialog dialog) {
        String tempMac = "";
        // Input longer than 12 characters loses its first 4, so "ABCDAABBCCDDEEFF" becomes
        // "AABBCCDDEEFF". Shorter input is used as typed.
        if (toUpperCase.length() > 12) {
            tempMac = toUpperCase.substring(4, toUpperCase.length());
        } else {
            tempMac = toUpperCase;
        }
        // 这里进行正则替换，为12位的macaddress加入分隔符
        tempMac = tempMac.replaceAll("(.{2})", "$1:");
        // Empty input gives an empty string after the replace, so it is rejected here before the
        // substring below would fail.
        if (tempMac.isEmpty()) {
            DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡连接失败，扫描巡护卡条形码失败，请重试。");
            return;
        }
        // Removes the trailing colon left by the regex. With an odd length, for example "ABC", the
        // result is "AB:", which the address check below rejects.
        String bluetoothMacAddress = tempMac.substring(0, tempMac.length() - 1);
        // 通过有效的macaddress，来确认机身条码是否有效，无效的情况下，无绑定连接意义。
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice throws for any string that is not a well-formed address. That
            // exception is the only format check on the card number.
            adapter.getRemoteDevice(bluetoothMacAddress);
        } catch (Exception e) {
            DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡连接失败，扫描巡护卡条形码失败，请重试。");
            return;
        }

        boolean validPhone = isValidPhone(phone);
        if (validPhone) {
            // The server receives the upper-cased input with any prefix still in place; only the
            // Bluetooth binding uses the stripped address.
            bindUserByTel2(phone, bluetoothMacAddress, toUpperCase, dialog);
        } else {
            DialogHelper.showMessage(TeamTrackCardActivity.this, "巡护卡绑定，请输入正确的手机号码。");
        }
    }

    private void bindUserByTel2(String phone, String bluetoothMacAddress, String cardnumber, AlertDialog dialog) {
        // Each field is sent as its own multipart form part, keyed by the names put into the map
        // below.
        RequestBody token = RequestBody.create(MediaType.parse("multipart/form-data"), UserSession.getInstance().getToken());
        RequestBody phoneNumber = RequestBody.create(MediaType.parse("multipart/form-data"), phone);
        RequestBody deviceId = RequestBody.create(MediaType.parse("multipart/form-data"), cardnumber);
        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        requestBodyMap.put("token", token);
        requestBodyMap.put("deviceUserTel", phoneNumber);
        requestBodyMap.put("deviceId", deviceId);
        showLoading();
        RxHelper.deploy(RetrofitUtil.getRetrofit().bindUserByTel(requestBodyMap), new NetCallback<TeamPersonnelInfo>() {
            @Override
            public void onCompleted(TeamPersonnelInfo personnelInfo) {
                dismissLoadingDialog();
                // A bind counts as successful only when the server returns a person with a user
                // name. Both failure branches, and onFailed, show the same unknown-phone message
                // and leave the dialog open for editing.
                if (personnelInfo != null) {
                    if (personnelInfo.getUserName() != null) {
                        // The bind dialog is closed only here, before the Bluetooth binding is
                        // stored and the sync screen opens.
                        dialog.dismiss();
                        CardBindingState.getInstance().bindBluetooth(TeamTrackCardActivity.this, bluetoothMacAddress, cardnumber);
                        Intent intent = new Intent(TeamTrackCardActivity.this, TrackSyncActivity.class);
                        intent.putExtra("toUpperCase", cardnumber);
                        intent.putExtra("phoneNum", phone);
                        intent.putExtra("team_personnel_info", personnelInfo);
                        // Request code 1 makes the member list reload after this screen returns,
                        // so the new binding appears.
                        startActivityForResult(intent, 1);
                    } else {
                        DialogHelper.showMessage(TeamTrackCardActivity.this, "用户手机号不存在，请核对后重试。");
                    }
                } else {
                    DialogHelper.showMessage(TeamTrackCardActivity.this, "用户手机号不存在，请核对后重试。");
                }

            }

            @Override
            public void onFailed(String message) {
                dismissLoadingDialog();
                DialogHelper.showMessage(TeamTrackCardActivity.this, "用户手机号不存在，请核对后重试。");
            }
        });
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        if (requestCode == 0) {  //巡护卡扫描页面返回的结果
            // Result codes from the scanner decide the next step: 200 prefills the dialog with the
            // scanned text, 201 opens empty manual entry, and 202 starts the Bluetooth device
            // search with request code 2. Any other code is ignored.
            if (resultCode == 200 && data != null) {
                showBindDialog(2, data.getExtras().getString("codedContent"));
            } else if (resultCode == 201) {
                showBindDialog(1, "");
            } else if (resultCode == 202) {
                startActivityForResult(new Intent(TeamTrackCardActivity.this, SearchBlueToothActivity.class), 2);
            }
        } else if (requestCode == 1) {
            //跟踪巡护，或完成后，要重新加载绑定巡护卡列表
            PatrolCardModel.getInstance().stopScan();
            loadMemberList();
        } else if (requestCode == 2 && data != null) {  //蓝牙设备搜索和结果返回
            // The device search returns the chosen address under "mac", which prefills the confirm
            // dialog. A search result without data is ignored.
            showBindDialog(2, data.getStringExtra("mac"));
        }
    }
}
