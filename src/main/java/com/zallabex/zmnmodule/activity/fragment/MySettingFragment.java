/*
 * Shows the signed-in user's profile and local upload preferences, and opens the screen or dialog
 * behind each settings row. createView inflates the layout, bindViews looks up the views and gives
 * the clickable rows one shared click listener, loadUserInfo fills them from UserSession,
 * LocationCache and the "config" preferences, and then the fragment registers with NetworkMonitor
 * so connection changes show or hide the offline banner. The patrol-mode and team-card rows first
 * check TrackManager and LoginState and refuse to act while a patrol is running or the session is
 * offline. Both exit rows end in logout, which resets shared managers and asks an XHMainActivity
 * host to stop tracking and exit. An image path feeds pictures from request codes 0 and 1 into the
 * system crop activity and shows the cropped result in userIconView.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.dradavo.mapzone.manager.ShutdownManager;
import com.dradavo.update.UpdateCheckActivity;
import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.ToastUtils;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.SettingActivity;
import com.zallabex.zmnmodule.activity.TeamTrackCardActivity;
import com.zallabex.zmnmodule.activity.TianDiTuTokenSettingActivity;
import com.zallabex.zmnmodule.activity.UserSettingActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhAboutActivity;
import com.zallabex.zmnmodule.activity.XhCardActivity;
import com.zallabex.zmnmodule.activity.XhKeepBackgroundActivity;
import com.zallabex.zmnmodule.activity.XhResetPasswordActivity;
import com.zallabex.zmnmodule.activity.XhSendEmailActivity;
import com.zallabex.zmnmodule.activity.XhUserInformation;
import com.zallabex.zmnmodule.activity.popup.PatrolModePopup;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network2.ConnectionListener;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.service.NoticeLoop;
import com.zallabex.zmnmodule.util.PhoneUtil;
import main.com.mapzone_utils_camera.download.ImageUtils;
import com.zallabex.zmnmodule.drawable.UriPathUtils;
import com.zallabex.zmnmodule.ui.ActivityTransition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import lib.core.base.common.data.service.task.TaskQueueManager;

/**
 * Settings page of the signed-in user. It listens for connection changes from NetworkMonitor
 * between onCreateView and onDestroyBody, and routes every row click through one listener.
 */
public class MySettingFragment extends BaseFragment implements ConnectionListener {
    /**
     * The view fields are assigned in bindViews and stay null until createView has run, so nothing
     * may touch them before that.
     */
    private TextView realNameView;
    private TextView orgNameView;
    private TextView phoneView;
    private TextView areaView;
    private CheckBox wifiCheckBox;
    private CheckBox uploadEventCheckBox;
    private LinearLayout aboutLayout;
    private LinearLayout settingLayout;
    private LinearLayout keepLiveLayout;
    private LinearLayout patternSettingLayout;
    private LinearLayout myCardLayout;
    private TextView patternTextView;
    private LinearLayout logSendLayout;
    private LinearLayout userInfoLayout;
    private LinearLayout accountExitLayout;
    private LinearLayout resetPasswordLayout;
    private LinearLayout teamCardLayout;
    private LinearLayout offlineTipLayout;
    private TextView mapUpdateMsgView;
    private ImageView userIconView;
    /**
     * 待裁剪图片路径
     */
    protected static String cropImagePath;
    /**
     * Assigned in loadUserInfo. wifiCheckListener writes through it, so it must be set before
     * either checkbox gets that listener, and loadUserInfo assigns it first.
     */
    private SharedPreferences configPreferences;
    /**
     * One listener serves both checkboxes and tells them apart by view id; a view with any other
     * id is ignored. Each toggle is saved with commit(), which writes synchronously, so the new
     * value is stored before the callback returns.
     */
    private CompoundButton.OnCheckedChangeListener wifiCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.xh_setting_just_upload_in_wifi) {
                configPreferences.edit().putBoolean("isWifi", isChecked).commit();
            } else if (id == R.id.xh_setting_event_upload_at_save) {
                configPreferences.edit().putBoolean("isUploadEvent", isChecked).commit();
            }
        }
    };
    private LinearLayout checkUpdateLayout;
    /**
     * The single listener for every clickable row wired in bindViews. onClick_try chooses a branch
     * by view id, and an id with no branch does nothing.
     */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Intent intent;
            int id = v.getId();
            if (id == R.id.xh_setting_about_layout) {
                intent = new Intent();
                intent.setClass(getActivity(), XhAboutActivity.class);
                getActivity().startActivity(intent);
            } else if (id == R.id.xh_setting_keep_live_layout) {
                intent = new Intent();
                intent.setClass(getActivity(), XhKeepBackgroundActivity.class);
                getActivity().startActivity(intent);
            } else if (id == R.id.xh_setting_log_send) {
                intent = new Intent();
                intent.setClass(getActivity(), XhSendEmailActivity.class);
                getActivity().startActivity(intent);
            } else if (id == R.id.xh_setting_account_exit) {
                // Exit needs confirmation. The dialog is dismissed whichever button is pressed,
                // but only the dialog_sure button goes on to stop card scanning and log out.
                DialogHelper.showCancelableMessage(getActivity(), getActivity().getString(R.string.app_name),
                        "是否退出程序？", false, new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog
                                    dialog) throws Exception {
                                dialog.dismiss();
                                if (v.getId() != R.id.dialog_sure) {
                                    return;
                                }
                                PatrolCardModel.getInstance().stopScan();
                                logout();
                            }
                        });
            } else if (id == R.id.xh_setting_reset_password) {
                intent = new Intent();
                intent.setClass(getActivity(), XhResetPasswordActivity.class);
                startActivity(intent);
            } else if (id == R.id.xh_setting_user_info) {
                intent = new Intent();
                intent.setClass(getActivity(), XhUserInformation.class);
                startActivity(intent);
            } else if (id == R.id.xh_setting_tianditu_tk_layout) {
                intent = new Intent(getActivity(), TianDiTuTokenSettingActivity.class);
                getActivity().startActivity(intent);
            } else if (id == R.id.xh_setting_check_update) {//检查版本更新
                intent = new Intent(getActivity(), UpdateCheckActivity.class);
                startActivity(intent);
            } else if (id == R.id.xh_pattern_setting_layout) {//巡护模式切换
                // Switching is refused while a patrol is running. Track pattern 1 always blocks,
                // and pattern 2 blocks only when TRACKISOPEN is true, which defaults to false. For
                // example, pattern 2 with TRACKISOPEN unset falls through to the popup.
                int trackPattern = TrackManager.getInstance().getTrackPattern();
                if (trackPattern == 1) {
                    DialogHelper.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                    return;
                }
                boolean trackisopen = AppSettings.getInstance().getBoolean("TRACKISOPEN", false);
                if (TrackManager.getInstance().getTrackPattern() == 2 &&
                        trackisopen) {
                    DialogHelper.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                    return;
                }
                // The popup reports the chosen index. 0 selects phone mode, which stops card
                // scanning and hides both card rows; any other index selects card mode and shows
                // them. refreshTrackButtons runs after either choice, and both paths cast the host
                // to XHMainActivity, so the host must be one.
                new PatrolModePopup(getActivity(), index -> {
                    if (index == 0) {
                        ToastUtils.showToast(getActivity(), "已切换为手机巡护模式");
                        PatrolCardModel.getInstance().stopScan();
                        patternTextView.setText("手机巡护");
                        myCardLayout.setVisibility(View.GONE);
                        teamCardLayout.setVisibility(View.GONE);
                    } else {
                        ToastUtils.showToast(getActivity(), "已切换为巡护卡巡护模式");
                        ((XHMainActivity) getActivity()).updatePatrolConnectState();
                        patternTextView.setText("巡护卡巡护");
                        myCardLayout.setVisibility(View.VISIBLE);
                        teamCardLayout.setVisibility(View.VISIBLE);
                    }
                    ((XHMainActivity) getActivity()).refreshTrackButtons();
                }).show();
            } else if (id == R.id.xh_my_card) {//个人巡护卡
                getActivity().startActivity(new Intent(getActivity(), XhCardActivity.class));
            } else if (id == R.id.xh_setting_user) {
                getActivity().startActivity(new Intent(getActivity(), UserSettingActivity.class));
            } else if (id == R.id.xh_team_card) {
                //有未结束的巡护轨迹时不能使用团队巡护卡
                int tmpTrackPattern = TrackManager.getInstance().getTrackPattern();
                if (tmpTrackPattern == 1) {
                    DialogHelper.showMessage(getActivity(), "您有未结束的巡护轨迹，请结束轨迹后使用团队巡护卡功能。");
                    return;
                }

                // Team cards need an online session. Any LoginState other than 0 counts as
                // offline, and a null or empty token shows the same message even when the state is
                // 0.
                boolean isoffline = LoginState.getInstance().getState() != 0;
                if (isoffline) {
                    DialogHelper.showMessage(getActivity(), "您现在处于离线工作状态，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    return;
                }

                if (TextUtils.isEmpty(UserSession.getInstance().getToken())) {
                    DialogHelper.showMessage(getActivity(), "您现在处于离线工作状态，与服务器连接失败，请检查设备网络情况，或稍后再试。");
                    return;
                }
                // This starts from the host activity, so the result goes to the activity's
                // onActivityResult, not to onResultBody here.
                getActivity().startActivityForResult(new Intent(getActivity(), TeamTrackCardActivity.class),
                        ActivityTransition.maxCount);
            } else if (id == R.id.xh_setting) {
                getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
            } else if (id == R.id.xh_setting_account_exitlogin) {
                // Exit-login confirms the same way as exit, but after confirming it also turns off
                // automatic login before the card scan stops and logout runs.
                DialogHelper.showCancelableMessage(getActivity(), getActivity().getString(R.string.app_name),
                        "退出登录后，将取消自动登录功能，并退出程序。", false, new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog
                                    dialog) throws Exception {
                                dialog.dismiss();
                                if (v.getId() != R.id.dialog_sure) {
                                    return;
                                }

                                // Automatic login is turned off and
                                // committed synchronously, before logout ends the app.
                                SharedPreferences preferences = getActivity().getSharedPreferences("user_info", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("automatic_login", false);
                                editor.commit();
                                PatrolCardModel.getInstance().stopScan();
                                logout();
                            }
                        });
            }
        }


    };

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // The log records isHidden() along with the connection change.
        Log.i(PhoneUtil.label, "我的页面显示状态:" + isHidden());
        // The flag is passed straight through: true hides the banner and false shows it, subject
        // to the checks in setOfflineTipVisible.
        setOfflineTipVisible(isConnected);
    }

    /**
     * 离线提示时有透明度显示
     */
    private void setOfflineTipVisible(boolean isConnected) {
        // Nothing changes while isHidden() is true. The null check covers calls that arrive before
        // bindViews has run.
        if (isHidden()) {
            return;
        }
        if (offlineTipLayout == null) {
            return;
        }
        // Offline shows the banner with its background alpha set to 100 out of 255, so the content
        // beneath stays partly visible. Online uses GONE, so the banner takes no space.
        if (!isConnected) {
            offlineTipLayout.setVisibility(View.VISIBLE);
            offlineTipLayout.getBackground().setAlpha(100);
        } else {
            offlineTipLayout.setVisibility(View.GONE);
        }
    }




    /**
     * Resets the track interval, requests notices, clears three AppSettings entries and the
     * ConfigManager and TaskQueueManager state, and releases ShutdownManager with the current
     * activity. Only after that does it call onBeforeExit(true) and stopTrackAndExit on an
     * XHMainActivity host. With any other host the cleanup still runs but no exit call is made.
     */
    private void logout() {
        TrackManager.getInstance().setInterval(2);
        NoticeLoop.requestNotices();
        AppSettings.getInstance().setBoolean("IS_VISIBLE_MY_TEAMMATE", false);
        AppSettings.getInstance().setBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);
        AppSettings.getInstance().setString("address_org_list_select_item", "");
        ShutdownManager.getInstance().release(getActivity());
        ConfigManager.getInstance().clear();
        TaskQueueManager.getInstance().clear();
        Activity activity = getActivity();
        if (activity instanceof XHMainActivity) {
            ((XHMainActivity) activity).onBeforeExit(true);
            ((XHMainActivity) activity).stopTrackAndExit();
        }
    }

    /**
     * Needs bindViews to have run. The org row becomes visible only for a non-empty org name, a
     * null or empty real name shows as blank, and the area keeps its layout text unless
     * LocationCache returns a non-empty address.
     */
    private void loadUserInfo() {
        if (!TextUtils.isEmpty(UserSession.getInstance().getUser().getOrg_name())) {
            orgNameView.setVisibility(View.VISIBLE);
            orgNameView.setText(UserSession.getInstance().getUser().getOrg_name());
        }
        String realName = UserSession.getInstance().getUser().getReal_name();
        realName = TextUtils.isEmpty(realName) ? "" : realName;
        realNameView.setText(realName);
        phoneView.setText(UserSession.getInstance().getUser().getUser_phone_num());
        String cameraAreaName = LocationCache.getInstance().getAddress();
        if (cameraAreaName != null && !cameraAreaName.equals("")) {
            areaView.setText(cameraAreaName);
        }
        getActivity();
        configPreferences = getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE);
        // Both checkboxes default to checked when their key has never been stored. The stored
        // state is applied before the listener is attached, so restoring it does not write the
        // same value back to preferences.
        wifiCheckBox.setChecked(configPreferences.getBoolean("isWifi", true));
        wifiCheckBox.setOnCheckedChangeListener(wifiCheckListener);
        uploadEventCheckBox.setChecked(configPreferences.getBoolean("isUploadEvent", true));
        uploadEventCheckBox.setOnCheckedChangeListener(wifiCheckListener);
        // Shows empty text until MAP_UPDATE_TIME has been stored.
        mapUpdateMsgView.setText(configPreferences.getString("MAP_UPDATE_TIME", ""));
        //当前离线状态改变离线提示栏
        setOfflineTipVisible(LoginState.getInstance().getState() == 0);

    }

    @Override
    public void onActivityCreatedBody(Bundle savedInstanceState) {
        super.onActivityCreatedBody(savedInstanceState);
    }

    @Override
    public void onDestroyBody() throws Exception {
        // Removed before the base teardown so that later connection changes no longer call back
        // into this fragment after its views are gone.
        NetworkMonitor.getInstance().removeListener(this);
        super.onDestroyBody();
    }

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
    }

    @Override
    public void onPauseBody() throws Exception {
        super.onPauseBody();
        // The banner is hidden on pause. onResumeBody does not restore it, so it shows again only
        // on a later connection callback or when loadUserInfo runs again.
        if (offlineTipLayout != null) {
            offlineTipLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResumeBody() throws Exception {
        super.onResumeBody();
        // Uses the setting pattern, not the live track pattern that the click checks read, so the
        // card rows follow the chosen mode each time the page returns: 0 hides them and any other
        // value shows them.
        int tmpTrackPattern = TrackManager.getInstance().getTrackSettingPattern();
        if (tmpTrackPattern == 0) {//手机巡护模式
            myCardLayout.setVisibility(View.GONE);
            teamCardLayout.setVisibility(View.GONE);
        } else {//巡护卡模式
            myCardLayout.setVisibility(View.VISIBLE);
            teamCardLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        realNameView = (TextView) view.findViewById(R.id.setting_user_realname);
        orgNameView = (TextView) view.findViewById(R.id.org_name);
        phoneView = (TextView) view.findViewById(R.id.setting_user_phone_number);
        areaView = (TextView) view.findViewById(R.id.setting_user_area);
        wifiCheckBox = (CheckBox) view.findViewById(R.id.xh_setting_just_upload_in_wifi);
        uploadEventCheckBox = (CheckBox) view.findViewById(R.id.xh_setting_event_upload_at_save);

        LinearLayout checkVersionLayout = (LinearLayout) view.findViewById(R.id.xh_setting_version_ctrl);
        LinearLayout getMapLayout = (LinearLayout) view.findViewById(R.id.xh_setting_get_map);
        ProgressBar mapProgressBar = (ProgressBar) view.findViewById(R.id.xh_setting_get_map_progress);

        settingLayout = (LinearLayout) view.findViewById(R.id.xh_setting);
        aboutLayout = (LinearLayout) view.findViewById(R.id.xh_setting_about_layout);
        keepLiveLayout = (LinearLayout) view.findViewById(R.id.xh_setting_keep_live_layout);
        patternSettingLayout = (LinearLayout) view.findViewById(R.id.xh_pattern_setting_layout);
        patternTextView = (TextView) view.findViewById(R.id.xh_pattern_text);
        teamCardLayout = (LinearLayout) view.findViewById(R.id.xh_team_card);
        myCardLayout = (LinearLayout) view.findViewById(R.id.xh_my_card);
        LinearLayout myAccountExit = (LinearLayout) view.findViewById(R.id.xh_setting_account_exitlogin);
        LinearLayout userSetting = (LinearLayout) view.findViewById(R.id.xh_setting_user);

        // ConfigManager is loaded each time the views are bound, and logout clears it.
        ConfigManager.getInstance().load();

        // Same rule as onResumeBody: setting pattern 0 gets the phone-mode label and any other
        // value the card-mode label. The popup updates this label again after a switch.
        int trackSettingPattern = TrackManager.getInstance().getTrackSettingPattern();
        if (trackSettingPattern == 0) {
            patternTextView.setText("手机巡护");
        } else {
            patternTextView.setText("巡护卡巡护");
        }

        LinearLayout tianDiTuAppKeySetting = (LinearLayout) view.findViewById(R.id.xh_setting_tianditu_tk_layout);

        logSendLayout = (LinearLayout) view.findViewById(R.id.xh_setting_log_send);

        userInfoLayout = (LinearLayout) view.findViewById(R.id.xh_setting_user_info);
        accountExitLayout = (LinearLayout) view.findViewById(R.id.xh_setting_account_exit);
        // Each clickable row gets the shared clickListener. A new row needs both a
        // setOnClickListener call here and a matching id branch in onClick_try to do anything.
        accountExitLayout.setOnClickListener(clickListener);

        resetPasswordLayout = (LinearLayout) view.findViewById(R.id.xh_setting_reset_password);
        resetPasswordLayout.setOnClickListener(clickListener);

        aboutLayout.setOnClickListener(clickListener);
        logSendLayout.setOnClickListener(clickListener);
        userInfoLayout.setOnClickListener(clickListener);
        keepLiveLayout.setOnClickListener(clickListener);
        patternSettingLayout.setOnClickListener(clickListener);

        tianDiTuAppKeySetting.setOnClickListener(clickListener);
        myCardLayout.setOnClickListener(clickListener);
        userSetting.setOnClickListener(clickListener);
        teamCardLayout.setOnClickListener(clickListener);
        settingLayout.setOnClickListener(clickListener);
        myAccountExit.setOnClickListener(clickListener);
        // setOfflineTipVisible checks this field for null, so it does nothing until bindViews
        // reaches this line.
        offlineTipLayout = (LinearLayout) view.findViewById(R.id.offline_tip);

        mapUpdateMsgView = (TextView) view.findViewById(R.id.xh_setting_get_map_msg);
        userIconView = (ImageView) view.findViewById(R.id.user_icon);
        checkUpdateLayout = (LinearLayout) view.findViewById(R.id.xh_setting_check_update);
        checkUpdateLayout.setOnClickListener(clickListener);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_xh_my_setting, container, false);
        // An empty click listener makes the root clickable. Taps on blank areas are consumed here
        // and do not reach views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // bindViews must come before loadUserInfo, which writes into the views that bindViews
        // assigns.
        bindViews(view);
        loadUserInfo();
        // Registration happens after the views are bound, so an early callback finds
        // offlineTipLayout set. It is removed in onDestroyBody.
        NetworkMonitor.getInstance().addListener(this);
        return view;
    }

    /**
     * Builds an intent for the system crop action with a 1:1 aspect and a 280 by 280 output
     * returned inline in the "data" extra. It starts with request code 2, so the result arrives in
     * onResultBody's case 2. With a bitmap, the bitmap is inserted into MediaStore and the
     * returned URI is cropped. Without one, KITKAT and later resolve the uri to a file path
     * through UriPathUtils, and older versions use the uri as given.
     */
    protected void startCrop(Uri uri, Bitmap bitmap) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        // From N on, read and write grants are added so the crop activity may open the URI it is
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0以上需要添加这个
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (bitmap == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String url = UriPathUtils.getPath(getContext(), uri);
                intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");    // uri是已经选择的图片Uri
            }
        } else {
            intent.setDataAndType(Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, null, null)), "image/*");
        }
        intent.putExtra("crop", "true");


        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 280);
        intent.putExtra("outputY", 280);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onResultBody(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultBody(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Only RESULT_OK results are handled. Request codes other than 0, 1 and 2 fall through the
        // switch and are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;

            switch (requestCode) {
                case 1:
                    try {
                        // If no file exists at cropImagePath, FileNotFoundException is caught and
                        // bitmap stays null, so the null check below skips cropping. Otherwise the
                        // decoded image is rotated by the degree ImageUtils reads from that same
                        // file.
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(cropImagePath));
                        bitmap = ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(cropImagePath), bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        break;
                    }
                    // Because a non-null bitmap is passed, startCrop crops the bitmap through a
                    // new MediaStore entry and does not use this uri as the image source.
                    Uri uri = getFileUri(getActivity(), cropImagePath);
                    startCrop(uri, bitmap);
                    break;
                case 0:
                    // Code 0 hands the URI carried by the returned intent to startCrop with no
                    // bitmap, so startCrop resolves it to a file path on KITKAT and later.
                    Uri mUri = data.getData();
                    startCrop(mUri, null);
                    break;
                case 2:
                    // Code 2 is the crop started by startCrop. The cropped bitmap comes back in
                    // the intent extras.
                    if (data != null) {
                        handleCropResult(data);
                    }
                    break;
            }
        }
    }

    /**
     * Reads the inline bitmap from the "data" extra that startCrop requests through return-data.
     * It compresses it with ImageUtils, shows it in userIconView, then passes it to saveAvatar. A
     * result with no extras changes nothing.
     */
    protected void handleCropResult(Intent data) {
        //裁剪结果压缩后显示为头像
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap protraitBitmap = ImageUtils.compress((Bitmap) extras.getParcelable("data"));
            userIconView.setImageBitmap(protraitBitmap);
            saveAvatar(protraitBitmap);
        }
    }

    private void saveAvatar(Bitmap bitmap) {
    }

    /**
     * Below M a plain file URI is returned. From M on, the file goes through a FileProvider whose
     * authority is the package name plus ".fileprovider". That authority must match a provider
     * declared for the app, or getUriForFile throws IllegalArgumentException.
     */
    private Uri getFileUri(Activity mActivity, String filePath) {
        Uri imageUri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            imageUri = Uri.fromFile(new File(filePath));
        } else {
            imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider",
                    new File(filePath));
        }
        return imageUri;
    }
}
