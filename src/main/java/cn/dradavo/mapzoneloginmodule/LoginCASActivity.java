package cn.dradavo.mapzoneloginmodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 登录界面：用户名、密码，经 LoginSet.userLogin 登录；子类重写 loginSuccessful 与 barBack
 */
public class LoginCASActivity extends Activity implements LoginResultListener {
    private EditText userView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_cas_activity);
        userView = findViewById(R.id.login_user);
        passwordView = findViewById(R.id.login_password);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString(LoginCAS.SERVICE) != null) {
            LoginSet.userLogin.init(bundle.getString(LoginCAS.SERVICE), bundle.getString(LoginCAS.VERSION, "1001"),
                    bundle.getInt(LoginCAS.ACTIONVERSION, 1001), bundle.getInt(LoginCAS.PROJECTVERSION, 1001),
                    bundle.getString(LoginCAS.PROJECTID, ""));
        }
        findViewById(R.id.login_back).setOnClickListener(this::barBack);
        findViewById(R.id.login_button).setOnClickListener(
                v -> login(userView.getText().toString().trim(), passwordView.getText().toString()));
    }

    protected void login(String user, String pwd) {
        LoginSet.userLogin.getPublicKey(user, pwd, this);
    }

    @Override
    public void onLoginResult(int code, String msg) {
        if (code == LoginCAS.LOGIN_SUCCESS) {
            loginSuccessful();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    protected void loginSuccessful() {
        setResult(RESULT_OK);
        finish();
    }

    public void barBack(View v) {
        finish();
    }
}
