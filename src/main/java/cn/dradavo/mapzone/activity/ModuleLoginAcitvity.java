/*
 * Presents a username and password form, passes the credentials to the shared LoginSet.userLogin,
 * and reports the outcome to its caller through the activity result. onInitialize reads optional
 * settings from the launching intent, initializes LoginSet.userLogin with them and sets 4656 as
 * the default result. attemptLogin checks the fields and calls login, which shows the progress
 * view with this activity as the listener. onLoginResult then hides the progress view and either
 * shows the failure or saves the login and finishes with 4657. When the intent marks the screen as
 * not closable, the title back button is hidden and the back key needs two presses to exit the
 * app.
 */
package cn.dradavo.mapzone.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.AdministrativeDivisionManager;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.RegisterActivity;

import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.ActivityRouter;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeHandler;
import com.calvira.dradavo.view.DialogHelper;

/**
 * 正常登录界面
 */
public class ModuleLoginAcitvity
        extends MzTryActivity
        implements LoginResultListener {
    /**
     * 外部参数
     */
    private String serviceUrl;
    /**
     * Defaults used when the intent has no extras or lacks a key; onInitialize passes them to
     * LoginSet.userLogin.init.
     */
    private String loginVersion = "1001";
    private int actionVersion = 1001;
    private int projectVersion = 1001;
    private String projectId = "";
    private Bundle loginExtras;
    /**
     * Set to false through the ISCLOSE extra; barBack then does nothing and the back key switches
     * to press-twice-to-exit.
     */
    private boolean closable = true;
    /**
     * Used only while not closable: 0 means no exit is pending, 1 means the next back press exits.
     * Message 2 resets it.
     */
    private int backPressCount = 0;

    /**
     * Message 2 is the delayed reset that dispatchKeyEvent sends, which closes the exit window.
     */
    SafeHandler handler = new SafeHandler(
            this) {
        @Override
        public void handleMessage_try(Message msg)
                throws Exception {
            switch (msg.what) {
                case 2:
                    backPressCount = 0;
                    break;
            }
        }
    };

    /**
     * 注册按钮
     */
    public static boolean registrationEnabled;

    private AutoCompleteTextView emailView;
    private EditText passwordView;
    private TextView userAgreementView;
    private TextView privacyView;
    private View progressView;
    private View formView;

    /**
     * 视图初始化
     */
    private void initView() {
        // registrationEnabled is read only here during onInitialize, so it must be set before the
        // activity starts for the register link to appear.
        if (registrationEnabled) {
            TextView btnRegister = this.findViewById(R.id.tv_register_button);
            LinearLayout layoutRegister = this.findViewById(R.id.ll_register_layout);
            layoutRegister.setVisibility(View.VISIBLE);
            // 跳转注册界面
            btnRegister.setOnClickListener(v -> {
                Intent localIntent;
                // An activity class registered with ActivityRouter under this action replaces the
                // default RegisterActivity; the launch extras are forwarded under "info".
                Class<?> regClass = ActivityRouter.getInstance().getActivityClass("android.intent.action.RegisterActivity");
                if (regClass == null) {
                    regClass = RegisterActivity.class;
                }
                localIntent = new Intent(ModuleLoginAcitvity.this, regClass);
                localIntent.putExtra("info", loginExtras);
                startActivity(localIntent);
            });
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // login calls this with true, and onLoginResult calls it with false before anything
            // else, so the form is back before a failure message appears.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            formView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void initSoftInputMode() {
        // Keeps the soft keyboard hidden when the window opens and stops it from resizing or
        // panning the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }


    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    protected void attemptLogin() {
        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }

        // Both checks run before deciding, so both errors show together. When both fail, the email
        // field gets focus because its check assigns focusView last. Any non-empty email text is
        // accepted as the user ID.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            /**
             * 提交用户名和密码到服务器校验
             */
            login(email, password);
        }
    }

    /**
     * Bound from the layout; it closes the screen only when closable is true.
     */
    public void barBack(View view) {
        if (closable) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of the back key is intercepted; repeats, ACTION_UP and every
        // other key go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (closable) {
                return super.dispatchKeyEvent(event);
            }
            // The first press arms the exit and posts message 2 after 2100 ms to disarm it. A
            // second press at 1.5 s calls exitApp, while one at 2.5 s only shows the toast again.
            if (backPressCount == 0) {
                Toast.makeText(this, "再按一次退出" + AppConfig.appName, Toast.LENGTH_SHORT).show();
                backPressCount = 1;

                new Thread() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        handler.sendMessageDelayed(msg, 2100);
                    }
                }.start();
            } else if (backPressCount == 1) {
                MapzoneApplication
                        .getInstance()
                        .exitApp(this);
            }
            // Consuming the press means default back handling never finishes a screen that is not
            // closable.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void lockInitScreenOrientation() {
        // 根据旋转设置锁定屏幕方向
        boolean gSensorRotation = AppSettings
                .getInstance()
                .getBoolean("screen_rotate_is_open", false);
        // With nothing stored the orientation defaults to landscape, and any stored value other
        // than landscape gives portrait. screen_rotate_is_open chooses the sensor variant, which
        // follows the device between the two landscape or the two portrait directions.
        int screenOrientation = AppSettings
                .getInstance()
                .getInt("AppScreenOrientation", Configuration.ORIENTATION_LANDSCAPE);
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (gSensorRotation == true) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (gSensorRotation == true) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    protected void login(String userId, String password) {
        showProgress(true);
        // The outcome arrives in onLoginResult, because this activity is passed as the
        // LoginResultListener.
        LoginSet.userLogin.getPublicKey(userId, password, this);
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return true;
    }

    /**
     * If the activity is already finishing, an application-context toast is used instead of a
     * dialog and true is returned. Otherwise a dialog shows the message and false is returned.
     * onLoginResult does not use the return value.
     */
    protected boolean loginFailed(String msg) {
        if (this.isFinishing()) {
            Toast.makeText(getApplicationContext(), "登录失败" + msg, Toast.LENGTH_LONG).show();
            return true;
        } else {
            DialogHelper.showMessage(this, "登录失败" + msg);
        }
        return false;
    }

    protected void loginSuccessful() {
        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();

        // 行政区划加载
        AdministrativeDivisionManager.getInstance().load();

        // The login info JSON and the user ID are written to AppSettings before finishing, so they
        // outlast this screen.
        AppSettings.getInstance().setString(LoginCAS.LOGININFO, LoginSet.userLogin.getLoginInfo().toJsonString());
        AppSettings.getInstance().setString("LOGIN_USERID_KEY", LoginSet.userLogin.getLoginInfo().getUserID());

        Intent intent = new Intent();
        intent.putExtra("LOGIN_INFO", LoginSet.userLogin.getLoginInfo());
        // Result 4657 replaces the default 4656 set in onInitialize and carries the login info
        // under LOGIN_INFO.
        setResult(4657, intent);

        finish();
    }

    @Override
    public void onLoginResult(int state, String msg) {
        showProgress(false);
        // Any state other than the two error codes and LOGIN_SUCCESS only hides the progress view
        // and leaves the form open.
        if (LoginCAS.LOGIN_ERROR == state || LoginCAS.LOGIN_ERROR_USER_PASSWORD == state) {
            loginFailed(msg);
        } else if (LoginCAS.LOGIN_SUCCESS == state) {
            loginSuccessful();
        }
    }

    @Override
    protected void onSafeDestroy()
            throws Exception {
        super.onSafeDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onInitialize(Bundle bundle) {
        setContentView(R.layout.activity_normal_login);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        userAgreementView = findViewById(R.id.tv_userxieyi);
        privacyView = findViewById(R.id.tv_yinsi);
        TextView signInButton = findViewById(R.id.email_sign_in_button);

        initSoftInputMode();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        // Missing keys keep the field defaults. With no extras at all, serviceUrl stays null and
        // is passed to init as null.
        loginExtras = this
                .getIntent()
                .getExtras();
        if (loginExtras != null) {
            serviceUrl = loginExtras.getString(LoginCAS.SERVICE);
            loginVersion = loginExtras.getString(LoginCAS.VERSION, "1001");
            actionVersion = loginExtras.getInt(LoginCAS.ACTIONVERSION, 1001);
            projectVersion = loginExtras.getInt(LoginCAS.PROJECTVERSION, 1001);
            projectId = loginExtras.getString(LoginCAS.PROJECTID, "");
            closable = loginExtras.getBoolean(LoginCAS.ISCLOSE, true);
        }
        initView();

        // The title back button is made invisible, not gone, so it keeps its space in the layout.
        if (!closable) {
            View view_btn_title_base_activity = this.findViewById(R.id.btn_title_base_activity);
            view_btn_title_base_activity.setVisibility(View.INVISIBLE);
        }

        // 从strings.xml 获取secondary_mapzone_id
        String beputyId = this
                .getResources()
                .getString(R.string.secondary_mapzone_id);
        // 登录 信息 初始化
        LoginSet.userLogin.init(serviceUrl,
                loginVersion,
                actionVersion,
                projectVersion,
                projectId);
        // The init call and the beputyId from the secondary_mapzone_id string must be in place
        // before any sign-in, because login calls getPublicKey on this same shared object.
        LoginSet.userLogin.setBeputyId(beputyId);

        // Both fields start empty each time the screen is created.
        emailView.setText("");
        passwordView.setText("");

        // The default result: if the screen closes without a successful login, the caller receives
        // 4656 with no data.
        setResult(4656, null);

        userAgreementView.setOnClickListener(v -> {

        });

        privacyView.setOnClickListener(v -> {

        });
    }
}
