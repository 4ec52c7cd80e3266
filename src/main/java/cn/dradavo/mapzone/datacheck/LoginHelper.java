/*
 * Gives static helpers for login. isLoggedIn checks the login module's shared user state, and
 * initLogin configures that state with the service URL and project id. startLoginActivity opens
 * the login screen through ActivityRouter, passing the same URL and project id in a Bundle.
 */
package cn.dradavo.mapzone.datacheck;

import android.content.Context;
import android.os.Bundle;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.project.DataSyncManager;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.ActivityRouter;

public class LoginHelper {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static LoginHelper instance = new LoginHelper();

    public static LoginHelper getInstance() {
        return instance;
    }

    private LoginHelper() {
    }

    public static boolean isLoggedIn() {
        // The null check covers the case where the login module has not set up its user object
        // yet.
        return LoginSet.userLogin != null && LoginSet.userLogin.isLogin();
    }

    public static void startLogin(Context context) {
        startLoginActivity(context, true);
    }

    /**
     * LoginSet.userLogin must already exist before this is called, because it is used here without
     * a null check.
     */
    public void initLogin(Context context) {
        String url = ServerConfig.getServiceUrl();
        String projectId = DataSyncManager.getMapzoneId(context);
        LoginSet.userLogin.init(
                url,
                "1001",
                1001,
                1001,
                projectId);
    }

    /**
     * isCloseMain is passed through as LoginCAS.ISCLOSE. startLogin always passes true.
     */
    public static void startLoginActivity(Context context, boolean isCloseMain) {
        String projectid = DataSyncManager.getMapzoneId(context);
        Bundle bundle = new Bundle();
        bundle.putInt(LoginCAS.ACTIONVERSION, 1001);
        bundle.putString(LoginCAS.VERSION, "1001");
        bundle.putInt(LoginCAS.PROJECTVERSION, 1001);
        bundle.putString(LoginCAS.PROJECTID, projectid);
        bundle.putBoolean(LoginCAS.ISCLOSE, isCloseMain);
        bundle.putString(LoginCAS.SERVICE, ServerConfig.getServiceUrl());
        // The current activity launches the login screen, and 0x123 is its request code, which
        // that activity can match in its result handling.
        ActivityRouter.getInstance().startActivity(MapzoneApplication.getInstance().getCurrentActivity(),
                LoginCAS.LOGIN_ACTIVITY, bundle, 0x123);
    }
}
