/*
 * Shows a centered popup whose confirm control logs the user out and opens the login screen. The
 * constructor sizes the window from screen density, inflates the layout, wires the confirm click
 * to logout and stores itself in the static field that getInstance returns. show dims the host
 * window and centers the popup over its decor view. logout clears session, login and several
 * settings values, resets login state and the stored password, then starts XhLoginActivity and
 * finishes the host. The context must be an Activity, because the constructor, show and logout all
 * cast it.
 */
package com.zallabex.zmnmodule.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhLoginActivity;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.service.NoticeLoop;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.TrackManager;

public class ExitLoginPopup extends PopupWindow {
    private Context context;/* 上下文 */
    private View decorView;/* 视图 */
    private float density;/* 密度 */
    /**
     * Holds the most recently constructed popup; each new instance overwrites it, and nothing in
     * this class resets it.
     */
    public static ExitLoginPopup instance;

    public ExitLoginPopup(Context context) {
        this.instance = this;
        this.context = context;
        // Density converts the 300 by 200 sizes to pixels: at density 2.0 the popup is 600 by 400
        // pixels.
        density = context.getResources().getDisplayMetrics().density;
        setWidth((int) (density * 300));/* 设置宽度 */
        setHeight((int) (density * 200));/* 设置高度 */
        setOutsideTouchable(false);/* 外部不可点击 */
        setFocusable(false);
        setTouchable(true);
        setContentView(createContentView());/* 设置视图 */

        // The decor view of the host window is the anchor that show passes to showAtLocation.
        decorView = ((Activity) context).getWindow().getDecorView();
    }

    /**
     * 创建视图并设置视图操作
     */
    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.xh_exitlogin_popup, null);
        view.findViewById(R.id.dialog_only_sure_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        return view;
    }

    private void logout() {
        // The track service is closed here only when the context is an XHMainActivity.
        if (TrackManager.getInstance().getInterval() == 1 && context instanceof XHMainActivity) {
            ((XHMainActivity) context).closeTrackService();
        }

        // Set only after the check above, so whether the track service is closed depends on the
        // interval value from before logout.
        TrackManager.getInstance().setInterval(2);
        NoticeLoop.requestNotices();

        // 清空会话信息
        UserSession.getInstance().setUser((XhUser) null);
        UserSession.getInstance().setToken(null);

        // 清空登录信息
        LoginSet.userLogin.setUser(null);
        LoginSet.userLogin.setPwd(null);

        // 清空我的队友信息
        AppSettings.getInstance().setBoolean("IS_VISIBLE_MY_TEAMMATE", false);

        // 清空区域信息
        AppSettings.getInstance().setBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        AppSettings.getInstance().setString("address_org_list_select_item", "");

        // Runs after session, login and settings values are cleared, so backToLogin sees the
        // logged-out state.
        if (context instanceof XHMainActivity) {
            ((XHMainActivity) context).backToLogin();
        }

        LoginState.getInstance().setState(-1);
        MapzoneApplication.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("passdword", "").commit();

        // Runs for any Activity host, not only XHMainActivity, so every logout ends on the login
        // screen with the host finished.
        Intent intent = new Intent();
        intent.setClass(context, XhLoginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    public static ExitLoginPopup getInstance() {
        return instance;
    }

    /**
     * 显示弹框
     */
    public void show() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow()
                .getAttributes();
        // Alpha 0.4 fades the host window behind the popup; no code in this class sets it back.
        lp.alpha = 0.4f;
        ((Activity) context).getWindow().setAttributes(lp);
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }
}
