/*
 * Drives the software activation screen. On start it loads the current authorization file from
 * AuthorizationManager, shows why that file is not usable, and shows a device id taken from the
 * first .uid file in the base directory. The user gives an activation code (typed, filled from a
 * scanned QR code, or the fixed trial code) and a phone number. After local checks, an
 * AuthorizationRequest pointing at that .uid file is handed to AuthorizationManager.activate. A
 * title-bar menu re-runs verification or mails machine and wifi details with the user's note,
 * while fields keep the trial/formal mode, a hidden tap counter for intranet mode and a two-press
 * exit flag.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.project.FeedbackMailer;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.AuthorizationFile;
import com.mzauthorization.AuthorizationManager;
import com.mzauthorization.AuthorizationRequest;
import com.mzauthorization.device.MachineInfo;
import com.mzauthorization.util.InfoEncoder;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yangxixi.zxinglib.CaptureActivity;

/**
 * Uses the MzTitleBarActivity hooks onInitialize, onResultReceived and isBackIntercepted rather
 * than the plain Activity callbacks. initView must run after setContentView and after
 * authorizationFile is loaded.
 */
public class AuthorizationActivity extends MzTitleBarActivity {
    /**
     * 授权文件
     */
    private AuthorizationFile authorizationFile;

    /**
     * 显示错误信息
     */
    private TextView resultText;

    /**
     * 软件激活码
     */
    private EditText activationCodeInput;

    /***
     * 手机号码
     */
    private EditText phoneInput;

    /**
     * 退出应用的状态进行一次退出，两次退出
     */
    private int backPressState = 0;

    /***
     * 激活模式 0为正式版，1为试用版
     */
    private int formalModeState = 0;

    /**
     * switchModeText toggles between formal and trial activation, and descriptionText doubles as
     * the hidden intranet tap target; both are also reset when a QR scan forces formal mode.
     */
    private TextView switchModeText, descriptionText;
    private TextView deviceIdText;

    /**
     * 点击一定的次数进行内网操作
     */
    private int intranetClickCount = 0;

    // handler 用于重置退出状态
    SafeHandler handler = new SafeHandler(this) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            // Message 0x02 is posted 2100 ms after the first back press. Clearing backPressState
            // here means a later press only warns again instead of exiting.
            if (msg.what == 0x02) {
                backPressState = 0;
            }
        }
    };


    private SafeClickListener callClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Runtime permission checks exist only from Android M. On older versions the check is
            // skipped and hasPermission stays true.
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = ServiceUtils.hasPermission(Manifest.permission.CALL_PHONE, context);
            }
            if (!hasPermission) {//通话
                // Only asks for the permission and does not dial, so the user has to tap the
                // number again once it is granted. Request code 112 is shared with the camera
                // permission request.
                ActivityCompat.requestPermissions(AuthorizationActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 112);
            } else {
                DialogHelper.getInstance().showCancelableMessage(context, AppConfig.appName, "是否确定拨打客服热线", false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dlg) throws Exception {
                        dlg.dismiss();
                        // The dialog is dismissed first for either button, so the cancel case only
                        // needs to return.
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        // ACTION_CALL dials at once without the system dialer asking, which is why
                        // CALL_PHONE is needed and why the confirmation dialog comes first.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + context.getResources().getString(R.string.authorization_tel)));

                        startActivity(intent);
                    }
                });
            }
        }
    };
    private SafeClickListener activateClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Checks run in order (empty code, empty phone, then phone format), and only the first
            // problem found is reported.
            if (TextUtils.isEmpty(activationCodeInput.getText().toString())) {
                DialogHelper.getInstance().showMessage(context, "激活码未填写");
            } else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                DialogHelper.getInstance().showMessage(context, "手机号未填写");
            } else if (!isValidPhone(phoneInput.getText().toString())) {
                DialogHelper.getInstance().showMessage(context, "手机号填写不正确");
            } else {
                setActionInfo("验证激活码");
                String baseDir = AppSettings.getInstance().getBaseDir();
                // Keeps files whose text after the last dot is exactly uid. A name with no dot
                // gives lastIndexOf -1, so the whole name is compared, and a file named just uid
                // also passes.
                File[] arrayOfFile2 = new File(baseDir).listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        String end = filename.substring(
                                filename.lastIndexOf(".") + 1, filename.length());
                        if (end.equals("uid")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Uses the first matching .uid file. Its absolute path, the phone, the fixed
                // string 1001, the product id resource, the code and the app name go into the
                // request.
                AuthorizationRequest mzAuthorizationInfo = new AuthorizationRequest(context,
                        arrayOfFile2[0].getAbsolutePath(), phoneInput.getText().toString(), "1001", context.getResources().getString(R.string.mapzone_id), activationCodeInput.getText().toString(), context.getResources().getString(R.string.app_name));
                // Seven or more taps on the description text put the request into intranet mode.
                // The count is not reset while the activity lives.
                if (intranetClickCount >= 7) {
                    mzAuthorizationInfo.setIntranet(true);
                }
                // The outcome is not read here; this listener only submits the request to
                // AuthorizationManager.
                AuthorizationManager.getInstance().activate(context, mzAuthorizationInfo);
            }
        }
    };

    private void initTitleBarMore() {
        // Adds a title-bar icon that opens the popup from showMorePop, anchored to the tapped
        // icon.
        addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("加载更多");
                showMorePop(v);
            }
        });
    }

    private void initView() {
        resultText = findViewById(R.id.authorization_result);
        deviceIdText = findViewById(R.id.deviceid);
        activationCodeInput = findViewById(R.id.zuthorization_code);
        phoneInput = findViewById(R.id.telepone_code);
        switchModeText = findViewById(R.id.authorization_change);
        switchModeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        descriptionText = findViewById(R.id.authorization_text);
        Button activateButton = findViewById(R.id.activate_dialog);
        ImageButton qrCode = findViewById(R.id.qr_code);
        // Strict parsing rejects impossible dates such as a month of 13 instead of rolling them
        // over. Such input sends the expired branch to its catch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setLenient(false);
        if (authorizationFile == null) {
            resultText.setText("无授权文件");
        } else {
            // Only a positive status with a matching product id counts as usable, and then
            // resultText keeps its layout text. A positive status with another product id fits
            // none of the inner cases and ends as 授权文件无效.
            if (authorizationFile.getStatus() <= 0
                    || !context.getResources().getString(R.string.mapzone_id).equals("" + (authorizationFile.getProductId()))) {
                if (authorizationFile.getStatus() == 0) {
                    resultText.setText("授权文件不匹配");
                } else if (authorizationFile.getStatus() == -1) {
                    Date today = new Date();
                    String todayStr = sdf.format(today);
                    try {
                        // Start and end dates are stored as yyyyMMdd strings and reformatted as
                        // yyyy年MM月dd日 for display. If either fails to parse, the stack trace is
                        // printed and no message is set.
                        Date startTime = sdf.parse(authorizationFile.getStartDate());
                        Date endTime = sdf
                                .parse(authorizationFile.getEndDate());
                        SimpleDateFormat dff = new SimpleDateFormat("yyyy年MM月dd日");
                        resultText.setText("授权文件已过期" + "  \n有效期:" + dff.format(startTime) + "到" + dff.format(endTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (authorizationFile.getStatus() == -2) {
                    resultText.setText("本地时间被篡改");
                } else if (authorizationFile.getStatus() == -3) {
                    resultText.setText("本地时间文件被篡改");
                } else if (authorizationFile.getStatus() == -4) {
                    resultText.setText("UID文件不匹配");
                } else {
                    resultText.setText("授权文件无效");
                }
            }
        }
        ((TextView) findViewById(R.id.devicename)).setText(Build.MODEL);
        // Same .uid lookup as in activateClickListener, used here to show the device id.
        File[] arrayOfFile2 = new File(AppSettings.getInstance().getBaseDir())
                .listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        String end = filename.substring(filename.lastIndexOf(".")+1, filename.length());
                        if (end.equals("uid")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

        // Each replace removes every occurrence, so UUID_abc123.uid becomes abc123.
        String uid = arrayOfFile2[0].getName().replace("UUID_", "").replace(".uid", "");
        deviceIdText.setText(uid);

        TextView activationCodeHelp = findViewById(R.id.activation_code_help);

        activateButton.setOnClickListener(activateClickListener);

        qrCode.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Opens the scanner with request code 0, which onResultReceived handles. Without
                // camera permission it only asks for it, and the user must tap again.
                if (ServiceUtils.hasCameraPermission(AuthorizationActivity.this)) {
                    Intent intent = new Intent(AuthorizationActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    //申请相机权限
                    ActivityCompat.requestPermissions(AuthorizationActivity.this, MediaUtils.CAMERA_PERMISSIONS, 112);
                }
            }
        });

        activationCodeHelp.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Shows the activation code help dialog built by refreshMenu, with the clickable
                // contact details.
                refreshMenu();
            }
        });

        descriptionText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // The toast fires only on exactly the seventh tap. The intranet flag in
                // activateClickListener applies at seven or more.
                intranetClickCount++;
                if (intranetClickCount == 7) {
                    Toast.makeText(AuthorizationActivity.this, "授权进入内网模式", Toast.LENGTH_LONG).show();
                }
            }
        });

        switchModeText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Mode 0 is formal and mode 1 is trial. Trial fills a fixed code and makes the
                // field unfocusable so it cannot be edited. Switching back clears the field, makes
                // it focusable again and focuses it.
                if (formalModeState == 0) {
                    formalModeState = 1;
                    switchModeText.setText("切换到激活正式版");
                    activationCodeInput.setText("S000000000");
                    activationCodeInput.setFocusable(false);
                    activationCodeInput.setFocusableInTouchMode(false);
                    descriptionText
                            .setText(Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。<font color='#FF0000'>试用版 试用时间为7天</font>"));
                } else {
                    formalModeState = 0;
                    switchModeText.setText("切换到激活试用版");
                    descriptionText.setText(Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。"));
                    activationCodeInput.setText("");
                    activationCodeInput.setFocusableInTouchMode(true);
                    activationCodeInput.setFocusable(true);
                    activationCodeInput.requestFocus();
                }
            }
        });

        // When trial activation is not allowed, the switch is hidden and formalModeState stays 0.
        if (APPConfiguration.Authorization.isAllowUsedTryOutAuthorization) {
            switchModeText.setVisibility(View.VISIBLE);
        } else {
            switchModeText.setVisibility(View.GONE);
        }
    }

    /**
     * list and iconList are matched by index, so position 0 is verification and position 1 is
     * sending authorization info.
     */
    private void showMorePop(View v) {
        String item0 = "验证授权";
        String item1 = "发送授权信息";
        ArrayList<String> list = new ArrayList<>();
        list.add(item0);
        list.add(item1);

        ArrayList<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.ic_verify_authorization_normal);
        iconList.add(R.drawable.ic_data_upload_normal);
        new ActionPopupMenu(this, v, iconList, list, false, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        setActionInfo(item0);
                        // Re-checks the authorization against the base directory through
                        // AuthorizationManager; no result is read here.
                        AuthorizationManager.getInstance().verifyAuthorization(AuthorizationActivity.this, AppSettings.getInstance().getBaseDir());
                        break;
                    case 1:
                        setActionInfo(item1);
                        int type = FeedbackMailer.getNetworkType(AuthorizationActivity.this);
                        // A network type of 0 is treated as no connection and stops before any
                        // dialog opens.
                        if (type == 0) {
                            DialogHelper.getInstance().showMessage(AuthorizationActivity.this, "当前网络不可用,请您稍后再试！");
                        } else {
                            // Inflated with a null parent because it becomes the AlertDialog's
                            // content view.
                            @SuppressLint("InflateParams") View dialogRootView = LayoutInflater.from(AuthorizationActivity.this.context).inflate(R.layout.dialog_authorization_layout, null);
                            EditText editText = dialogRootView.findViewById(R.id.editText);
                            String message = "软件名:" + getResources().getString(R.string.app_name);
                            message += ("\n软件版本:" + getResources().getString(R.string.app_version));
                            // The username line is added only when a login record exists.
                            if (LoginSet.userLogin.getLoginInfo() != null) {
                                message += ("\n用户名:" + LoginSet.userLogin.getLoginInfo().getUserName());
                            }
                            message += "\n问题说明:";
                            editText.setText(message);
                            // Puts the cursor after the prefilled header so the user types the
                            // problem description at the end.
                            editText.setSelection(editText.getText().length());
                            new AlertDialog.Builder(AuthorizationActivity.this)
                                    .setTitle("问题说明")
                                    .setView(dialogRootView)
                                    .setPositiveButton("取消", null)
                                    .setNegativeButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Wraps collecting and sending in a LoadingTask
                                                    // showing 请稍后. execute starts it, compute builds and
                                                    // sends the mail, and onResult receives what compute
                                                    // returned.
                                                    new LoadingTask(AuthorizationActivity.this.context, "请稍后", false, new TaskCallback() {
                                                        @Override
                                                        public Object compute() {
                                                            setActionInfo("获取设备信息");
                                                            MachineInfo thisMachine = AuthorizationManager.getInstance().getMachineInfoStore().getLocalMachineInfo();
                                                            MachineInfo caMachine = AuthorizationManager.getInstance().getMachineInfoStore().getSavedMachineInfo();
                                                            FeedbackMailer mailer = new FeedbackMailer();
                                                            // The mail carries both the local and the saved
                                                            // machine info, each passed through
                                                            // InfoEncoder.encode, followed by the current wifi
                                                            // connection info and the user's text.
                                                            String message = "本机信息:" + InfoEncoder.encode(thisMachine.getInfo().toString());
                                                            message += "\n保存信息:" + InfoEncoder.encode(caMachine.getInfo().toString());
                                                            // getConnectionInfo describes the current wifi
                                                            // connection, and its toString is added unchanged.
                                                            WifiManager wiFiManager = (WifiManager) AuthorizationActivity.this.context.getSystemService(Context.WIFI_SERVICE);
                                                            WifiInfo info = wiFiManager.getConnectionInfo();
                                                            message += "\nwifi状况:" + info.toString();
                                                            message += "\n问题说明:" + editText.getText().toString();
                                                            // The boolean from sendFeedback becomes the task
                                                            // result and is cast back to Boolean in onResult.
                                                            return mailer.sendFeedback(false, message);
                                                        }

                                                        @Override
                                                        public boolean onResult(Context context, Object result) {
                                                            // Only this result picks the toast text; nothing
                                                            // else on the screen changes.
                                                            if (((Boolean) (result)).booleanValue()) {
                                                                Toast.makeText(context, "授权验证信息发送成功", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(context, "授权验证信息发送失败", Toast.LENGTH_LONG).show();
                                                            }
                                                            return false;
                                                        }

                                                        @Override
                                                        public void onDismissed(Context context) {

                                                        }
                                                    }).execute();

                                                }
                                            })
                                    .setCancelable(true).create().show();
                        }
                }
            }
        });
    }

    /***
     * 显示激活码帮助对话框
     */
    public void refreshMenu() {
        // Inflated without a parent because DialogHelper shows it as the dialog body.
        // handleContactWay wires its links before it is shown.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.layout_diolog_activation_code, null);
        handleContactWay(view);
        DialogHelper.getInstance().showViewMessage(context, AppConfig.appName, view);
    }

    /***
     * 刷新软件激活状态
     */
    public void refreshAuthorizationStatus() {
        // Looks up resultText again and reloads authorizationFile from AuthorizationManager. This
        // lets it redraw the status after activation or verification, with the same messages
        // initView uses.
        resultText = (TextView) findViewById(R.id.authorization_result);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setLenient(false);
        authorizationFile = AuthorizationManager.getInstance().getAuthorizationFile();
        if (authorizationFile == null) {
            resultText.setText("无授权文件");
        } else {
            // A positive status with a matching product id leaves resultText as it is. A positive
            // status with another product id falls through to 授权文件无效.
            if (authorizationFile.getStatus() > 0
                    && context.getResources().getString(R.string.mapzone_id).equals("" + (authorizationFile.getProductId()))) {
                // 授权有效，不显示提示
            } else if (authorizationFile.getStatus() == 0) {
                resultText.setText("授权文件不匹配");

            } else if (authorizationFile.getStatus() == -1) {
                Date today = new Date();
                String todayStr = sdf.format(today);
                try {
                    // Same yyyyMMdd parsing as in initView; a parse failure prints the trace and
                    // leaves resultText unchanged.
                    Date startTime = sdf.parse(authorizationFile.getStartDate());
                    Date endTime = sdf
                            .parse(authorizationFile.getEndDate());
                    SimpleDateFormat dff = new SimpleDateFormat("yyyy年MM月dd日");
                    resultText.setText("授权文件已过期" + "  \n有效期:" + dff.format(startTime) + "到" + dff.format(endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (authorizationFile.getStatus() == -2) {
                resultText.setText("本地时间被篡改");
            } else if (authorizationFile.getStatus() == -3) {
                resultText.setText("本地时间文件被篡改");
            } else if (authorizationFile.getStatus() == -4) {
                resultText.setText("UID文件不匹配");
            } else {
                resultText.setText("授权文件无效");
            }
        }
    }

    /**
     * 填充常用联系方式视图
     */
    public void handleContactWay(View view) {
        // Expects the view inflated from layout_diolog_activation_code, which holds tv_tel_auth
        // and tv_web_address_auth.
        TextView mTelTextview = (TextView) view.findViewById(R.id.tv_tel_auth);
        TextView mWebAddressTextview = (TextView) view.findViewById(R.id.tv_web_address_auth);

        mTelTextview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the number runs callClickListener, which handles the permission and the
        // confirmation dialog.
        mTelTextview.setOnClickListener(callClickListener);

        // Linkify.ALL turns recognised web, email, phone and map text into links.
        // LinkMovementMethod is needed so taps on those links are handled.
        mWebAddressTextview.setAutoLinkMask(Linkify.ALL);
        mWebAddressTextview.setLinkTextColor(context.getResources().getColor(R.color.gps_blue));
        // The colour is ARGB, so the tap highlight is a blue with low alpha.
        mWebAddressTextview.setHighlightColor(Color.parseColor("#330F88EB"));
        mWebAddressTextview.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onSafeStart() throws Exception {
        // Adds nothing to the base class start handling.
        super.onSafeStart();
    }

    //验证输入手机号
    public boolean isValidPhone(String phone) {

        // The whole string must match: an optional leading 0, a prefix of 13, 14, 15, 17 or 18,
        // then exactly nine digits. 13812345678 passes; 12812345678 and a ten-digit number fail.
        String check = "0?(13|14|15|18|17)[0-9]{9}";

        Pattern regex = Pattern.compile(check, Pattern.CASE_INSENSITIVE);

        Matcher matcher = regex.matcher(phone);

        boolean isMatched = matcher.matches();

        return isMatched;
    }


    /*
     * 判断是否人为需要中断退出程序操作
     */
    @Override
    protected boolean isBackIntercepted() {

        // State 0 means no recent press, so it warns, moves to 1 and schedules the reset. State 1
        // means a second press within 2100 ms, which exits the whole app.
        if (backPressState == 0) {
            // 说明为第一次点击
            Toast.makeText(context, "再按一次退出" + AppConfig.appName, Toast.LENGTH_SHORT).show();
            backPressState += 1;

            // The thread only queues the delayed message. The delay is kept by handler, whose
            // handleMessage_try clears the state.
            new Thread() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 0x02;
                    handler.sendMessageDelayed(msg, 2100);
                }
            }.start();
        } else if (backPressState == 1) {
            // 程序退出
            MapzoneApplication.getInstance().exitApp(this);
        }
        // Always returns true, so the base class never runs its default back handling on this
        // screen.
        return true;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        reportMessage("软件激活界面初始化");
        // The layout must be set before initView, which finds every view by id.
        setContentView(R.layout.mapzoneauthorization);
        applyTranslucentStatusBar();
        setTitle(getResources().getString(R.string.app_name) + "软件激活");
        // Loaded before initView because initView reads it to fill resultText.
        authorizationFile = AuthorizationManager.getInstance().getAuthorizationFile();
        initView();
        initTitleBarMore();
    }

    /**
     * 扫描二维码回调
     */
    @Override
    protected void onResultReceived(int requestCode, int resultCode,
                                    Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        switch (requestCode) {
            // 二维码扫描结果
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        //返回的文本内容
                        try {
                            // Expected text is fields joined by a dash: serialparams, a constant,
                            // the code, the product id and a mobile flag. Any other first field is
                            // reported as a parse failure.
                            String qrCodeResult = data.getStringExtra("codedContent");
                            // Fewer than five fields gives an index out of range. That, and a null
                            // extra, are caught below and shown as 二维码解析失败.
                            String[] qrCodeResults = qrCodeResult.split("-");
                            int isMobile = 0;
                            switch (qrCodeResults[0]) {
                                case "serialparams":
                                    isMobile = 1;
                                    break;
                                default:
                                    isMobile = 0;
                                    break;
                            }
                            switch (isMobile) {
                                case 1:
                                    String constant = qrCodeResults[1];
                                    String authorizationNumber = qrCodeResults[2];
                                    String productId = qrCodeResults[3];
                                    String isMobileFlag = qrCodeResults[4];
                                    // Rejects codes for another product id, or whose fifth field
                                    // is not 1, with its own message before anything is filled in.
                                    if (!productId.equals(getResources().getString(R.string.mapzone_id))) {
                                        DialogHelper.getInstance().showMessage(AuthorizationActivity.this, "产品编号不匹配");
                                        return;
                                    }
                                    if (!isMobileFlag.equals("1")) {
                                        DialogHelper.getInstance().showMessage(AuthorizationActivity.this, "该激活码不是移动端激活码");
                                        return;
                                    }
                                    if (productId.equals(getResources().getString(R.string.mapzone_id)) && isMobileFlag.equals("1")) {
                                        // A scanned code is treated as a formal code. Trial mode
                                        // is switched off first, making the field editable again,
                                        // before the code is written.
                                        if (formalModeState == 1) {
                                            formalModeState = 0;
                                            switchModeText.setText("切换到激活试用版");
                                            descriptionText.setText(Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。"));
                                            activationCodeInput.setFocusableInTouchMode(true);
                                            activationCodeInput.setFocusable(true);
                                            activationCodeInput.requestFocus();
                                        }
                                        // Only the third field, the code itself, goes into the
                                        // input. The user still enters the phone and taps
                                        // activate.
                                        activationCodeInput.setText(authorizationNumber);
                                    }
                                    break;
                                default:
                                    DialogHelper.getInstance().showMessage(this, "二维码解析失败");
                                    break;
                            }
                        } catch (Exception e) {
                            DialogHelper.getInstance().showMessage(this, "二维码解析失败");
                        }
                    }
                }
                break;
        }
    }
}
