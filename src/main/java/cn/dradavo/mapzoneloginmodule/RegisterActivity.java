package cn.dradavo.mapzoneloginmodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.model.RegisterModel;

/**
 * 手机号注册：获取验证码，填写密码后经 RegisterModel 注册；extra "info" 为登录界面的启动参数
 */
public class RegisterActivity extends Activity {
    private final RegisterModel registerModel = new RegisterModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        final EditText phoneView = findViewById(R.id.register_phone);
        final EditText codeView = findViewById(R.id.register_code);
        final EditText passwordView = findViewById(R.id.register_password);
        final Bundle info = getIntent().getBundleExtra("info");
        findViewById(R.id.register_get_code).setOnClickListener(
                v -> registerModel.getVerify(phoneView.getText().toString().trim(), new ToastListener(false)));
        findViewById(R.id.register_button).setOnClickListener(
                v -> registerModel.doRegister(info, phoneView.getText().toString().trim(),
                        codeView.getText().toString().trim(), passwordView.getText().toString(), new ToastListener(true)));
    }

    private class ToastListener implements OnResultListener {
        private final boolean finishOnSuccess;

        ToastListener(boolean finishOnSuccess) {
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override
        public void onSuccess(String msg) {
            Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
            if (finishOnSuccess) {
                finish();
            }
        }

        @Override
        public void onFailed(String msg) {
            Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
