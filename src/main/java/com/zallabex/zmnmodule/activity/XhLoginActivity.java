/*
 * Login screen that restores the last phone number, the remembered password and two checkbox flags
 * from the "user_info" preferences, asks for runtime permissions, and starts login() when the
 * login button is tapped. login() validates the input, resets track settings when the phone number
 * differs from the last one, opens that number's database and calls UserLogin.login. Its callback
 * returns to the UI thread and goes to handleLoginSuccess or handleLoginFailure. A success parses
 * the response, saves the credentials and fetches business events and user info before goToMain. A
 * response that cannot be parsed, or most failed requests, fall back to offlineLogin, which
 * validates locally. The phoneNumber and password fields captured in login() are read by every
 * later step.
 */
package com.zallabex.zmnmodule.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.AsyncTaskBase;
import com.calvira.dradavo.view.DialogHelper;
import com.mzauthorization.util.EncodeUtil;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login.UserLogin;
import com.zallabex.zmnmodule.session.UserInfoManager;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.login2.LoginValidator;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.manager.listener.UpdateListener;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.File;
import java.io.IOException;

/**
 * Implements the checkbox listener that stores the two login flags, the click listener for the
 * login button, and UpdateListener, whose onUpdate handles the double-press exit.
 */
public class XhLoginActivity extends BaseZHActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, UpdateListener {

    /**
     * view
     */
    EditText phoneEdit; //电话号码
    EditText passwordEdit;// 密码
    Button loginButton;// 登录按钮
    ImageView eyeImage; //密码显示切换

    /**
     * variables
     */
    String phoneNumber;
    /**
     * Set together with phoneNumber at the start of login() and read by every later callback, so
     * both hold the values typed for the latest attempt.
     */
    String password;
    boolean autoLogin = false;
    boolean rememberPassword = false;

    CheckBox autoLoginBox;
    CheckBox rememberPasswordBox;

    /**
     * Created empty in onInitialize if it is absent; its name is built from the EncodeUtil.encode
     * result.
     */
    private File userFile;

    /**
     * -1 means no version is known. It is overwritten only when fetchUserInfo succeeds with a
     * version other than -1, and it is passed to the main activity as the "remoteVersion" extra.
     */
    private int remoteVersion = -1;


    /**
     * The "user_info" store, assigned in onInitialize before initView reads it; it holds
     * last_login_phone, passdword, automatic_login and remember_password.
     */
    SharedPreferences preferences;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onInitialize and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onInitialize(savedInstanceState);

        ServiceLocator.getInstance();
        setToolbarVisible(false);
        setContentView(R.layout.activity_login);


        // The file sits in the app base directory; a createNewFile failure is only printed, so
        // userFile may still not exist afterwards.
        String fileName = AppSettings.getInstance().getBaseDir() + "/" + EncodeUtil.encode("lfile") + ".info";
        userFile = new File(fileName);
        if (!userFile.exists()) {
            try {
                userFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        phoneEdit = (EditText) findClickableView2(R.id.login_edit_user_phone_num);// 电话号码
        passwordEdit = (EditText) findClickableView2(R.id.login_edit_user_password);// 密码
        // 产品试用
        Button trialButton = (Button) findViewWithListener(R.id.login_product_trials_btn, this);
        // 眼睛
        eyeImage = (ImageView) findViewById(R.id.iv_password_eye);
        // The icon's selected state tracks visibility: unselected means the password is hidden, so
        // a click on an unselected icon reveals the text and then flips the state.
        eyeImage.setOnClickListener(view -> {
            if (!view.isSelected()) {
                // 查看密码
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                // 隐藏密码
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // 更改是否选中
            view.setSelected(!view.isSelected());
            // Puts the cursor at the end of the text after the transformation switch.
            passwordEdit.setSelection(passwordEdit.getText().length());

        });
        loginButton = (Button) findViewWithListener(R.id.login_btn, this);// 登录按钮


        autoLoginBox = (CheckBox) findClickableView2(R.id.xh_login_checkbox_automatic_login);// 自动登录
        rememberPasswordBox = (CheckBox) findClickableView2(R.id.xh_login_checkbox_remember_password);// 记住密码

        // Must be assigned before initView, which reads the saved values from it.
        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);

        // Runs after the views and preferences exist. initView attaches the checkbox listeners
        // only after restoring their state, so restoring does not write back to preferences.
        initView();

        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};
        // Requests only when at least one permission is missing; the answer arrives in
        // onRequestPermissionsResult with request code 10000.
        requestPermissions(permissions);

        RunLogger.log("打开登录页面XhLoginActivity: 准备登录");
    }

    @Override
    protected void onSafeResume() {
        super.onResume();
    }

    public void requestPermissions(String[] perms) {
        // checkPermissions stops at the first missing permission; in that case the whole array is
        // requested again, including entries already granted.
        if (checkPermissions(perms)) {
            // 已申请
        } else {
            ActivityCompat.requestPermissions(this, perms, 10000);
        }
    }

    /**
     * Returns true only if every permission is granted; an empty array returns true.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("没有放开的permission：" + permission);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to the request made in requestPermissions are handled, and a single denied
        // entry is enough to show the settings dialog. An empty grantResults, as when the request
        // is interrupted, shows no dialog.
        if (requestCode == 10000) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                showPermissionDialog();// 提示跳转到系统设置权限页面
            }
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("请到 “应用信息 -> 权限” 中授予！");
        builder.setPositiveButton("手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this package's app details screen; the flags start it in its own task and
                // keep it out of history and the recents list.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });

        // Cancel only closes the dialog, so the missing permissions stay denied.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void initView() {
        // The empty defaults leave both fields blank on a first launch.
        String lastPhone = preferences.getString("last_login_phone", "");
        String saveDataPassword = preferences.getString("passdword", "");
        phoneEdit.setText(lastPhone);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        autoLogin = preferences.getBoolean("automatic_login", false);
        rememberPassword = preferences.getBoolean("remember_password", false);
        // The stored password is shown only when remember_password is set, even if a password was
        // saved.
        if (rememberPassword && !TextUtils.isEmpty(saveDataPassword)) {
            passwordEdit.setText(saveDataPassword);
        }
        autoLoginBox.setChecked(autoLogin);
        rememberPasswordBox.setChecked(rememberPassword);

        autoLoginBox.setOnCheckedChangeListener(this);
        rememberPasswordBox.setOnCheckedChangeListener(this);
    }


    public void goToMain() {
        // A main activity configured in APPConfiguration takes precedence, with XHMainActivity as
        // the fallback. Either way remoteVersion is passed along, and this screen finishes so Back
        // does not return to login.
        Class<?> clazz = APPConfiguration.MainPager.getMainActivity();
        if (clazz != null) {
            Intent intent = new Intent(XhLoginActivity.this, clazz);
            intent.putExtra("remoteVersion", this.remoteVersion);
            startActivity(intent);
        } else {
            Intent intent = new Intent(XhLoginActivity.this, XHMainActivity.class);
            intent.putExtra("remoteVersion", this.remoteVersion);
            startActivity(intent);
        }
        finish();
    }

    public void login() {
        phoneNumber = phoneEdit.getText().toString();
        password = passwordEdit.getText().toString();
        // The button is disabled before validation so repeated taps cannot start a second attempt;
        // every failing path calls resetLoginButton to enable it again.
        setLoginButtonLoading();
        if (!validateInput()) {
            resetLoginButton();
            return;
        }

        showLoading(null);

        RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮");
        String lastPhone = preferences.getString("last_login_phone", "");
        // Case-insensitive comparison with the last saved phone. For a different account the track
        // interval, track pattern, track-open flag, track creation time, session token and
        // selected org item are reset before the database switch.
        if (!phoneNumber.equalsIgnoreCase(lastPhone)) {
            // 手机号变化，重置轨迹相关设置
            TrackManager.getInstance().setInterval(2);
            AppSettings.getInstance().setInt("track_pattern", 3);
            AppSettings.getInstance().setBoolean("TRACKISOPEN", false);

            AppSettings.getInstance().setBoolean("TRACKISOPEN", false);
            AppSettings.getInstance().setString("TRACKCREATETIME", "");
            UserSession.getInstance().setToken(null);
            AppSettings.getInstance().setString("address_org_list_select_item", "");
        }
        // Opened for this phone number before the request, so both the online and the offline path
        // use this user's database.
        DatabaseManager.getInstance().openDatabase(phoneNumber);

        UserLogin.login(phoneNumber, password, new AsyncTaskBase<String>() {

            @Override
            protected void onResult(boolean isSuccess, String message) throws Exception {
                // The result may arrive off the UI thread, so all UI work is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("TAG", "message: " + message);
                        dismissLoading();
                        // This message is checked before isSuccess, so wrong credentials end here
                        // and never reach the success handler or the offline fallback.
                        if (message.contains("账号或密码错误!")) {
                            DialogHelper.showDefaultTitleMessage(XhLoginActivity.this, "账号或密码错误!");
                            resetLoginButton();
                            return;
                        }

                        if (isSuccess) {
                            RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录成功");
                            handleLoginSuccess(message);
                        } else {
                            RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录失败");
                            resetLoginButton();
                            handleLoginFailure("登录失败，" + message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: empty phone, empty password, then a length of exactly 11. Only the
     * first failing rule is shown, and nothing but the length is checked for the number.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(phoneNumber)) {
            DialogHelper.showDefaultTitleMessage(this, "您还没有输入电话号码！");
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            DialogHelper.showDefaultTitleMessage(this, "您还没有输入密码！");
            return false;
        }
        if (phoneNumber.length() != 11) {
            DialogHelper.showDefaultTitleMessage(this, "请您输入正确的手机号码！");
            return false;
        }
        return true;
    }

    private void setLoginButtonLoading() {
        loginButton.setEnabled(false);
        loginButton.setText("正在登录，请等待...");
    }

    private void handleLoginSuccess(String response) {
        try {
            Log.d(PhoneUtil.label, "登录接口成功:" + response);

            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "登录接口成功:" + response);
            // The typed credentials go into the session user and LoginSet before parsing, so they
            // are set even when parsing fails and the offline path runs.
            XhUser xhUser = UserSession.getInstance().getUser();
            xhUser.setUser_phone_num(phoneNumber);
            xhUser.setUser_password(password);

            LoginSet.userLogin.setUser(phoneNumber);
            LoginSet.userLogin.setPwd(password);
            // 解析登录返回信息
            if (UserSession.getInstance().parseLoginResponse(response)) {
                saveLoginInfo();
                DatabaseManager.getInstance().getCacheTable().saveUserPassword(phoneNumber, password);
                // 登录成功
                showLoading(null);
                BusinessCheckManager.getInstance().fetchEvents(new BusinessCheckManager.ResultCallback() {
                    @Override
                    public void onResult(Object ob) {
                        dismissLoading();
                        // A null or empty result from fetchEvents counts as success and moves on
                        // to fetching user info. Any other value, for example "x", is shown as the
                        // initialisation error and the button is enabled again.
                        if (ob == null || TextUtils.isEmpty(String.valueOf(ob))) {
                            UserInfoManager.getInstance().fetchUserInfo(XhLoginActivity.this, new UserInfoManager.ResultCallback() {
                                @Override
                                public void onResult(int version, String errCode, String message) {
                                    if (errCode.equals(UserInfoManager.SUCCESS_RESULT)) {
                                        // A version of -1 keeps the current remoteVersion, which
                                        // may itself still be -1.
                                        if (version != -1) {
                                            remoteVersion = version;
                                        }
                                        goToMain();
                                    } else {
                                        DialogHelper.showDefaultTitleMessage(XhLoginActivity.this, message);
                                        resetLoginButton();
                                    }
                                }
                            });

                        } else {
                            String tip = String.valueOf(ob);
                            DialogHelper.showDefaultTitleMessage(XhLoginActivity.this, "系统资源初始化失败，请退出程序或重新登录，错误信息：\n" + tip);
                            resetLoginButton();
                        }
                    }
                });
            } else {
                offlineLogin("");
            }
        } catch (Exception e) {
            // Any exception from parsing, saving or starting the fetch ends here; its message is
            // shown and the button is enabled again.
            DialogHelper.showDefaultTitleMessage(context, "保存用户信息失败，错误信息：" + e.getMessage());
            resetLoginButton();
        }

    }

    private void handleLoginFailure(String message) {
        // An account-not-enabled message is shown without trying offline login; the caller has
        // already reset the button.
        if (message.contains("账号未启用")) {
            DialogHelper.showMessage(context, message);
            return;
        }
        dismissLoading();

        // When the preferences object is non-null, the offline attempt runs with the typed
        // credentials.
        if (getSharedPreferences("user_info", Context.MODE_PRIVATE) != null) {
            RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录失败 执行离线登录");
            offlineLogin("");
        } else {
            RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录失败  SharedPreferences中不存在登录信息 ");
            resetLoginButton();
            DialogHelper.showMessage(context, message);
        }
    }

    private void offlineLogin(final String message) {
        showLoading(null);
        // LoginValidator checks the typed credentials locally. A result of 0 continues, 1 and 2
        // ask for a user name or a password, 3 and 4 show a generic failure, and any other code
        // does nothing more.
        int errCode = new LoginValidator(phoneNumber, password).validate();
        switch (errCode) {
            case 0:
                // The events result is not inspected here; the callback always saves the
                // credentials and continues to the main screen.
                BusinessCheckManager.getInstance().fetchEvents(new BusinessCheckManager.ResultCallback() {
                    @Override
                    public void onResult(Object ob) {
                        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        // 存放上一次登录的手机号码
                        SharedPreferences.Editor e = preferences.edit();
                        e.putString("last_login_phone", phoneNumber);
                        e.putString("passdword", password);
                        // commit writes synchronously, so the values are stored before goToMain
                        // finishes this activity.
                        e.commit();
                        RunLogger.log("打开登录页面XhLoginActivity: 准备登录  点击登录按钮  登录失败 执行离线登录 离线登录成功");
                        RunLogger.log("离线登录成功，在线登录失败原因：" + message);
                        saveLoginInfo();

                        LoginSet.userLogin.setUser(phoneNumber);
                        LoginSet.userLogin.setPwd(password);
                        UserSession.getInstance().getUser().setUser_phone_num(phoneNumber);
                        UserSession.getInstance().getUser().setUser_password(password);

                        UserInfoManager.getInstance().applyUserConfig(UserSession.getInstance().getUser());
                        // Marks the network monitor as disconnected before the main screen opens.
                        NetworkMonitor.getInstance().setConnected(false);
                        goToMain();
                    }
                });

                break;
            case 1:
                DialogHelper.showDefaultTitleMessage(this, "登录失败，请输入用户名后登录");
                resetLoginButton();
                break;
            case 3:
                DialogHelper.showDefaultTitleMessage(this, "登录失败");
                resetLoginButton();
                break;
            case 4:
                DialogHelper.showDefaultTitleMessage(this, "登录失败");
                resetLoginButton();
                break;
            case 2:
                DialogHelper.showDefaultTitleMessage(this, "登录失败，请输入密码后登录");
                resetLoginButton();
                break;
            default:
                break;
        }
        // Runs as soon as the switch ends, not when fetchEvents answers.
        dismissLoading();
    }

    /**
     * Counterpart of setLoginButtonLoading; it also hides any loading dialog.
     */
    public void resetLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setText("登录");
        dismissLoading();
    }

    private void saveLoginInfo() {
        // Skips saving when either value is empty, so an empty field never overwrites the stored
        // pair.
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
            SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            preferences.edit().putString("last_login_phone", phoneNumber).putString("passdword", password).commit();
        }
    }

    /**
     * Starts at 0, so on the first press currentTime minus 0 is always more than 2000 and only the
     * prompt appears.
     */
    private long lastBackPressTime;// 上次点击返回键的时刻

    @Override
    public void onUpdate() {
        // 当前时刻（毫秒）
        long currentTime = System.currentTimeMillis();
        // Example: presses at t and t+1500 ms shut the app down; presses at t and t+2500 ms only
        // repeat the toast and restart the two-second window.
        if (currentTime - lastBackPressTime > 2000) {// 2次点击的时间差是否大于2秒
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            Toast.makeText(this, "程序已退出", Toast.LENGTH_SHORT).show();
            MapzoneApplication.getInstance().shutdownApp();
        }
    }

    // 点击状态改变
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = preferences.edit();
        int buttonId = buttonView.getId();
        if (buttonId == R.id.xh_login_checkbox_automatic_login) {// 自动登录
            editor.putBoolean("automatic_login", isChecked);
            editor.commit();
            // Checking auto login forces remember password on, while unchecking it leaves remember
            // password as it is. The forced setChecked calls this method again for the other box,
            // which stores remember_password.
            if (isChecked) {
                rememberPasswordBox.setChecked(true);
            }
        } else if (buttonId == R.id.xh_login_checkbox_remember_password) {// 记住密码
            editor.putBoolean("remember_password", isChecked);
            editor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button id is acted on here.
        if (v.getId() == R.id.login_btn) {
            login();
        }

    }

}
