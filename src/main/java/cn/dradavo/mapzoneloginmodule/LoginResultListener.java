package cn.dradavo.mapzoneloginmodule;

/**
 * 登录结果回调：code 为 LoginCAS.LOGIN_SUCCESS / LOGIN_ERROR / LOGIN_ERROR_USER_PASSWORD
 */
public interface LoginResultListener {
    void onLoginResult(int code, String msg);
}
