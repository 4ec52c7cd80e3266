/*
 * Logs in to the server with stored credentials and reports the outcome through one callback.
 * login takes the phone and password from the user_info preferences, or from the UserSession user
 * when either is empty, and sends them through the requestor from ServiceLocator. The reply
 * handler turns error codes into callback results. On success, UserSession parses the reply, the
 * credentials are persisted, LoginState is set to 0, and business events are fetched before result
 * 1 is reported.
 */
package com.zallabex.zmnmodule.login2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.session.UserInfoManager;
import com.zallabex.zmnmodule.business.BusinessCheckManager;

import java.io.IOException;

public class LoginManager {
    /**
     * resultCode is -1 for any failure, 2 for server error code 2 and 1 for success; response is
     * the raw reply, or the error text from onFailure.
     */
    public interface LoginCallback {
        void onLoginResult(int resultCode, String response);
    }

    /**
     * Read when the reply arrives, so a callback set after login but before the reply still gets
     * it; a null callback drops every result.
     */
    private LoginCallback callback;

    /**
     * Assigned only in login, which saveCredentials relies on.
     */
    private SharedPreferences prefs;

    public LoginManager() {
    }

    public void login() {
        prefs = MapzoneApplication.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String userName = prefs.getString("last_login_phone", "");
        String password = prefs.getString("passdword", "");
        // If either stored value is empty, both come from the session user, which getUser loads
        // from the cache table or creates empty.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            XhUser user = UserSession.getInstance().getUser();
            if (user == null) {
                return;
            } else {
                userName = user.getUser_phone_num();
                password = user.getUser_password();
            }
        }

        // Copies the anonymous callback can capture, since userName and password are reassigned
        // above and so are not effectively final.
        String user = userName;
        String pwd = password;

        ServiceLocator.getInstance().getRequestor().userLogin(userName, password, new HttpCallback() {
            @Override
            public void onResponse(String errorCode, String response) {
                // Codes 1, 3 and 9 show the same server-busy toast with the code and report -1;
                // code 2 reports 2 with no toast; any other code is treated as a successful call.
                if (errorCode.equals("1")) {
                    DialogHelper.showShortToast(MapzoneApplication.getInstance().getApplicationContext(),
                            "登录失败，服务器繁忙，请稍后再试（errorCode:" + errorCode + "）");
                    if (callback != null) {
                        callback.onLoginResult(-1, response);
                    }
                } else if (errorCode.equals("2")) {
                    if (callback != null) {
                        callback.onLoginResult(2, response);
                    }
                } else if (errorCode.equals("3")) {
                    DialogHelper.showShortToast(MapzoneApplication.getInstance().getApplicationContext(),
                            "登录失败，服务器繁忙，请稍后再试（errorCode:" + errorCode + "）");
                    if (callback != null) {
                        callback.onLoginResult(-1, response);
                    }
                } else if (errorCode.equals("9")) {
                    DialogHelper.showShortToast(MapzoneApplication.getInstance().getApplicationContext(),
                            "登录失败，服务器繁忙，请稍后再试（errorCode:" + errorCode + "）");
                    if (callback != null) {
                        callback.onLoginResult(-1, response);
                    }
                } else {
                    Log.d(PhoneUtil.label, "登录接口成功");
                    // parseLoginResponse expects a JSON array, so any other reply reports -1
                    // before session state is touched.
                    if (!response.startsWith("[")) {
                        if (callback != null) {
                            callback.onLoginResult(-1, response);
                        }
                        return;
                    }

                    LoginSet.userLogin.setUser(user);
                    LoginSet.userLogin.setPwd(pwd);

                    AppSettings.getInstance().setString("token",
                            UserSession.getInstance().getToken());

                    // Credentials reach the preferences and the cache table only when the reply
                    // parses.
                    if (UserSession.getInstance().parseLoginResponse(response)) {
                        saveCredentials(user, pwd);
                        DatabaseManager.getInstance().getCacheTable().saveUserPassword(user, pwd);
                        LoginState.getInstance().setState(0);
                        // The success toast, result 1 and the user info refresh all wait for the
                        // business events fetch to call back.
                        BusinessCheckManager.getInstance().fetchEvents(new BusinessCheckManager.ResultCallback() {
                            @Override
                            public void onResult(Object obj) {
                                DialogHelper.showShortToast(MapzoneApplication.getInstance().getApplicationContext(),
                                        "登录成功");
                                if (callback != null) {
                                    callback.onLoginResult(1, response);
                                }
                                UserInfoManager.getInstance().refreshUserInfo();
                            }
                        });
                    } else if (callback != null) {
                        callback.onLoginResult(-1, response);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d(PhoneUtil.label, "登录接口失败:" + error);
                if (callback != null) {
                    callback.onLoginResult(-1, error);
                }
            }

            @Override
            public void onActionResponse(String response) throws IOException {

            }
        });
    }

    /**
     * Uses commit, so both keys are on disk on return; an empty name or password keeps the earlier
     * values.
     */
    private void saveCredentials(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            prefs.edit()
                    .putString("last_login_phone", userName)
                    .putString("passdword", password)
                    .commit();
        }
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

}
