/*
 * Change-password screen that takes the session user's stored password as the expected old
 * password, checks the three inputs in a fixed order, and submits the change through the service
 * requestor with the session token. On code "0" the new password is written to the session user
 * and saved to the cache table before the screen closes. Code "2" reports a wrong old password,
 * and request failures show their message.
 */
package com.zallabex.zmnmodule.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.utils.weight.NetworkUtils;

import java.io.IOException;

public class XhResetPasswordActivity extends BaseZHActivity {
    // 密码允许的特殊字符提示
    private String passwordHint = "密码支持字母、数字、特殊字符!#$%^&*.+-_,:;";
    /**
     * variables
     */
    private String oldPassword;

    /**
     * Set in changePassword and read when the server answers, so the session user receives the
     * value that passed validation.
     */
    private String newPassword;

    EditText oldPasswordEdit;
    EditText newPasswordEdit;
    EditText confirmPasswordEdit;
    Button changeButton;
    /**
     * onClick_try may throw; only the change button's id triggers changePassword.
     */
    public SafeClickListener clickListener12 = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            if (v.getId() == R.id.xh_change_psw) {
                changePassword();
            }
        }

    };

    private int getLayoutId(){
        // configVersion 2 selects the alternate layout; 1 and any other value use the default one.
        int configVersion = ServerUrls.configVersion;
        if (configVersion == 1) {
            return R.layout.xh_activity_reset_password;
        }else if (configVersion == 2) {
            return R.layout.xh_activity_cd_reset_password;
        }else {
            return R.layout.xh_activity_reset_password;
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(getLayoutId());
        setTitle("修改密码");
        oldPasswordEdit = (EditText) findViewById(R.id.print_old_psw);
        newPasswordEdit = (EditText) findViewById(R.id.print_new_psw);
        confirmPasswordEdit = (EditText) findViewById(R.id.print_new_psw_again);
        changeButton = (Button) findViewById(R.id.xh_change_psw);
        TextView tvSpecialValue = (TextView) findViewById(R.id.tv_specialvalue);
        tvSpecialValue.setText(passwordHint);
        changeButton.setOnClickListener(clickListener12);
        // Loads the expected old password. With no session user it stays null, so every non-empty
        // entry fails the old-password check.
        loadUser();

    }

    private void submitPassword() {
        // A true result from the network check stops before any request is sent.
        if (NetworkUtils.getInstance().checkNetworkWithPrompt(context)) {
            return;
        }

        // Sends the stored old password, which changePassword has already matched against the
        // typed one, and the trimmed new password.
        ServiceLocator.getInstance().getRequestor().updatePassword(UserSession.getInstance().getToken(), this.oldPassword, newPasswordEdit.getText().toString().trim(), new HttpCallback() {

            @Override
            public void onResponse(String code, String result) {
                // Codes other than "0" and "2" are ignored, leaving the screen open with no
                // message.
                switch (code) {
                    case "0":
                        UserSession.getInstance().getUser().setPwd(newPassword);
                        UserSession.getInstance().getUser().setUser_password(newPassword);
                        DialogHelper.showLongToast(XhResetPasswordActivity.this, "密码修改成功");
                        // The session user is updated first, so the cache table stores the new
                        // password.
                        DatabaseManager.getInstance().getCacheTable().saveUser(UserSession.getInstance().getUser());
                        finish();
                        break;
                    case "2":
                        DialogHelper.showDefaultTitleMessage(XhResetPasswordActivity.this, "密码修改失败，原始密码错误");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(String msg) {
                DialogHelper.showDefaultTitleMessage(XhResetPasswordActivity.this, "密码修改失败，错误信息：" + msg);
            }

            @Override
            public void onActionResponse(String iResponse) throws IOException {

            }
        });
    }

    private void loadUser() {
        XhUser user = UserSession.getInstance().getUser();
        if(user == null){
            return;
        }
        this.oldPassword = user.getUser_password();
        user.getUser_id();
    }

    public void changePassword() {
        hideKeyboard();
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        this.newPassword = newPasswordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        // Checks stop at the first failure. The pattern check uses the untrimmed text while the
        // other checks use trimmed values, so a password with a leading space fails the pattern.
        if (TextUtils.isEmpty(oldPassword)) {
            DialogHelper.showDefaultTitleMessage(this, "密码修改失败，请输入旧密码");
        } else if (!oldPassword.equals(this.oldPassword)) {
            DialogHelper.showDefaultTitleMessage(this, "密码修改失败，旧密码错误");
        } else if (!isPasswordValid(confirmPasswordEdit.getText().toString()) || !isPasswordValid(newPasswordEdit.getText().toString())) {
            DialogHelper.showDefaultTitleMessage(this, "新密码必须是8位到16位，且包含字母、字符、数字，不支持空格。");
        } else if (PhoneUtil.isEmpty(this.newPassword) || PhoneUtil.isEmpty(confirmPassword)) {
            DialogHelper.showDefaultTitleMessage(this, "请输入新密码");
        } else if (!this.newPassword.equals(confirmPassword)) {
            DialogHelper.showDefaultTitleMessage(this, "密码修改失败，两次新密码不一致");
        } else if (oldPassword.equals(this.newPassword)) {
            DialogHelper.showDefaultTitleMessage(this, "密码修改失败，新密码与旧密码一致");
        } else {
            submitPassword();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null when no decor view exists yet; in that case there is no
        // keyboard to hide.
        View view = this.getWindow().peekDecorView();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Needs at least one digit, one lowercase letter and one listed special character, with 8 to
     * 16 characters all taken from the allowed set. Example: "abc12345!" passes, while "ABC12345!"
     * fails because it has no lowercase letter.
     */
    public boolean isPasswordValid(String password) {
        // 8-16位，需包含数字、小写字母和特殊字符
        String regex = "^(?=.*\\d)(?=.*[a-z])(?=.*[!#$%^&*.+\\-_,:;'])[\\da-zA-Z!#$%^&*.+\\-_,:;']{8,16}$";
        if (password.matches(regex)) {
            return true;
        }
        return false;
    }
}
