/*
 * Shows the account details of the current forest resource platform login and lets the user log
 * out. The four text fields are filled once from LoginSet.tileLogin's login info when the activity
 * initializes. Logging out clears the saved encrypted login JSON and drops the in-memory login. It
 * then hides the platform's tile layers on the shared map control and closes the screen.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;

import map.tile.layers.TileLayerManager;

public class TileLoginInfoActivity extends MzTitleBarActivity {


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.tilelogininfo_layout);
        setTitle("国家局森林资源智慧平台");
        initLoginInfo();
    }


    private TextView userIdView, userNameView, loginNameView, zqNameView;

    /**
     * getLoginInfo() is called separately for each field, so a login must be present when this
     * activity opens. The values are not refreshed while the screen stays open.
     */
    private void initLoginInfo() {

        userIdView = findViewById(R.id.logininfo_userid);

        userNameView = findViewById(R.id.logininfo_username);

        loginNameView = findViewById(R.id.logininfo_loginname);

        zqNameView = findViewById(R.id.logininfo_zqname);

        userIdView.setText(LoginSet.tileLogin.getLoginInfo().getUserID());

        userNameView.setText(LoginSet.tileLogin.getLoginInfo().getUserName());

        loginNameView.setText(LoginSet.tileLogin.getLoginInfo().getUser());

        zqNameView.setText(LoginSet.tileLogin.getLoginInfo().getZqInfo());

        findViewById(R.id.btn_exit_user).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both dialog buttons arrive at the same listener, which tells them apart by the
                // clicked view's id.
                DialogHelper.getInstance().showCancelableMessage(TileLoginInfoActivity.this, AppConfig.appName, "是否退出国家局森林资源智慧平台账号?", false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View viewInDialog, Dialog dialogCancelable) {
                        // The dialog is dismissed before the id check, so cancel closes it and
                        // does nothing else.
                        dialogCancelable.dismiss();

                        int id = viewInDialog.getId();

                        if (id == R.id.dialog_cancel) return;

                        // Saving an empty string overwrites the stored login. Setting the
                        // in-memory info to null means getLoginInfo reports no login until a new
                        // one is set.
                        AppSettings.getInstance().setString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "");
                        LoginSet.tileLogin.setLoginInfo(null);
                        // 退出登录后关闭平台的瓦片图层；
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_FOREST_2010, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_FOREST_2017, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_FOREST_2018, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_FOREST_2019, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_FOREST_2020, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2010, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2013, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2016, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2017, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2018, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2019, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2020, false);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_SAT_2021, false);
                        // This is the last of fourteen layers switched off: five forest layers,
                        // eight satellite layers and this one. A further platform layer has to be
                        // listed here to be hidden on logout.
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerVisible(TileLayerManager.NAME_YAMI_SAT, false);

                        finish();
                    }
                });
            }
        });
    }
}
