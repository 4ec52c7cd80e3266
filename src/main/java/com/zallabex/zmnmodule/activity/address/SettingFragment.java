/*
 * Drives a settings screen that shows the user's name, phone and area, and two upload switches
 * persisted in the "config" SharedPreferences. It also shows an offline banner updated through
 * NetworkMonitor callbacks, and rows that open other activities, log out or toggle the patrol
 * mode. createView calls bindViews before loadUserInfo, because the latter writes into the views
 * the former looks up, and it then registers for connection changes. Avatar editing chains through
 * activity results: request 0 (gallery) or 1 (camera file at imagePath) goes to startCrop.
 * startCrop launches request 2, whose result handleCropResult rounds and displays.
 */
package com.zallabex.zmnmodule.activity.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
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
import androidx.fragment.app.FragmentActivity;

import com.dradavo.update.UpdateCheckActivity;
import com.draderio.core.data.table.ConfigManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.TianDiTuTokenSettingActivity;
import com.zallabex.zmnmodule.activity.UserSettingActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.activity.XhAboutActivity;
import com.zallabex.zmnmodule.activity.XhCardActivity;
import com.zallabex.zmnmodule.activity.XhKeepBackgroundActivity;
import com.zallabex.zmnmodule.activity.XhResetPasswordActivity;
import com.zallabex.zmnmodule.activity.XhSendEmailActivity;
import com.zallabex.zmnmodule.activity.XhUserInformation;
import com.zallabex.zmnmodule.card.PatrolCardModel;
import com.zallabex.zmnmodule.network2.ConnectionListener;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.service.NoticeLoop;
import com.zallabex.zmnmodule.util.PhoneUtil;
import main.com.mapzone_utils_camera.download.ImageUtils;
import com.zallabex.zmnmodule.drawable.UriPathUtils;

import lib.core.base.common.app.data.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SettingFragment extends BaseFragment implements ConnectionListener {
    /**
     * Assigned in loadUserInfo and read by checkedChangeListener, so the switches must not fire
     * before loadUserInfo has run.
     */
    private SharedPreferences preferences;

    private TextView realNameView;
    private TextView phoneNumberView;
    private TextView areaView;

    private CheckBox wifiUploadCheckBox;
    private CheckBox eventUploadCheckBox;

    private LinearLayout aboutLayout;
    private LinearLayout keepLiveLayout;
    private LinearLayout patternLayout;
    private LinearLayout myCardLayout;
    private TextView patternText;
    private LinearLayout logSendLayout;
    private LinearLayout userInfoLayout;
    private LinearLayout accountExitLayout;
    private LinearLayout resetPasswordLayout;
    private LinearLayout checkUpdateLayout;

    private LinearLayout offlineTipLayout;
    private TextView mapUpdateMsgView;
    private ImageView userIconView;

    /**
     * 保存图片时的ImagePath
     */
    protected static String imagePath;

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
    }

    @Override
    public void onResumeBody() throws Exception {
        super.onResumeBody();
    }

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
        NetworkMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onPauseBody() throws Exception {
        super.onPauseBody();
        // The null check covers a pause before bindViews has run; the banner is hidden whenever
        // the fragment leaves the foreground.
        if (offlineTipLayout != null)
            offlineTipLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();

        // Pattern 0 is the mode labelled as phone patrol in bindViews; the card-management row is
        // shown only for any other pattern.
        if (TrackManager.getInstance().getTrackPattern() == 0) {
            myCardLayout.setVisibility(View.GONE);
        } else {
            myCardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the views kept in fields and attaches the single clickListener, which tells the
     * rows apart by view id.
     */
    private void bindViews(View v) {
        realNameView = v.findViewById(R.id.setting_user_realname);
        phoneNumberView = v.findViewById(R.id.setting_user_phone_number);
        areaView = v.findViewById(R.id.setting_user_area);
        wifiUploadCheckBox = v.findViewById(R.id.xh_setting_just_upload_in_wifi);
        eventUploadCheckBox = v.findViewById(R.id.xh_setting_event_upload_at_save);

        LinearLayout checkVersionLayout = v.findViewById(R.id.xh_setting_version_ctrl);

        LinearLayout getMapLayout = v.findViewById(R.id.xh_setting_get_map);
        ProgressBar getMapProgress = v.findViewById(R.id.xh_setting_get_map_progress);
        aboutLayout = v.findViewById(R.id.xh_setting_about_layout);

        keepLiveLayout = v.findViewById(R.id.xh_setting_keep_live_layout);
        patternLayout = v.findViewById(R.id.xh_pattern_setting_layout);

        patternText = v.findViewById(R.id.xh_pattern_text);

        myCardLayout = v.findViewById(R.id.xh_my_card);

        LinearLayout userLayout = v.findViewById(R.id.xh_setting_user);

        ConfigManager.getInstance().load();

        // The label follows the current track pattern: 0 gets the phone-patrol text, and any other
        // value gets the patrol-card text.
        if (TrackManager.getInstance().getTrackPattern() == 0) {
            patternText.setText("手机巡护");
        } else {
            patternText.setText("巡护卡巡护");
        }

        LinearLayout tianditu = v.findViewById(R.id.xh_setting_tianditu_tk_layout);
        logSendLayout = v.findViewById(R.id.xh_setting_log_send);
        userInfoLayout = v.findViewById(R.id.xh_setting_user_info);
        accountExitLayout = v.findViewById(R.id.xh_setting_account_exit);
        accountExitLayout.setOnClickListener(clickListener);
        resetPasswordLayout = v.findViewById(R.id.xh_setting_reset_password);
        resetPasswordLayout.setOnClickListener(clickListener);

        aboutLayout.setOnClickListener(clickListener);

        logSendLayout.setOnClickListener(clickListener);

        resetPasswordLayout.setOnClickListener(clickListener);

        userInfoLayout.setOnClickListener(clickListener);
        keepLiveLayout.setOnClickListener(clickListener);
        patternLayout.setOnClickListener(clickListener);

        tianditu.setOnClickListener(clickListener);

        myCardLayout.setOnClickListener(clickListener);

        userLayout.setOnClickListener(clickListener);

        offlineTipLayout = (LinearLayout) v.findViewById(R.id.offline_tip);

        mapUpdateMsgView = v.findViewById(R.id.xh_setting_get_map_msg);

        userIconView = v.findViewById(R.id.user_icon);

        checkUpdateLayout = (LinearLayout) v.findViewById(R.id.xh_setting_check_update);
        checkUpdateLayout.setOnClickListener(clickListener);
    }

    private void loadUserInfo() {
        String realname = UserSession.getInstance().getUser().getReal_name();
        // TextUtils.isEmpty treats null and "" alike, so a missing real name shows as blank text.
        if (TextUtils.isEmpty(realname)) {
            realname = "";
        }

        realNameView.setText(realname);
        phoneNumberView.setText(UserSession.getInstance().getUser().getUser_phone_num());

        String area = LocationCache.getInstance().getAddress();
        // 为空的时候不设置
        if (area != null && !area.equals("")) {
            areaView.setText(area);
        }

        preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both switches default to checked when their key has never been stored.
        wifiUploadCheckBox.setChecked(preferences.getBoolean("isWifi", true));
        // The listener is attached only after setChecked, so restoring the saved state does not
        // write it back.
        wifiUploadCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        eventUploadCheckBox.setChecked(preferences.getBoolean("isUploadEvent", true));
        eventUploadCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Shows an empty string until a map update time has been stored under this key.
        mapUpdateMsgView.setText(preferences.getString("MAP_UPDATE_TIME", ""));
        // A login state of 0 is passed as connected, which hides the banner; any other state shows
        // it.
        setOfflineTipVisible(LoginState.getInstance().getState() == 0);
    }

    private void setOfflineTipVisible(boolean isConnected) {

        // Does nothing while the fragment is hidden or before bindViews has set the banner field.
        if (isHidden()) return;

        if (offlineTipLayout == null)
            return;
        if (!isConnected) {
            offlineTipLayout.setVisibility(View.VISIBLE);
            // Alpha 100 out of 255 makes the banner background partly transparent.
            offlineTipLayout.getBackground().setAlpha(100);
        } else
            offlineTipLayout.setVisibility(View.GONE);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // One listener serves both switches; the id picks which preference key receives the
            // new value.
            int id = buttonView.getId();
            if (id == R.id.xh_setting_just_upload_in_wifi) {
                // commit writes synchronously, so the value is on disk before the callback
                // returns.
                preferences.edit().putBoolean("isWifi", isChecked).commit();
            } else if (id == R.id.xh_setting_event_upload_at_save) {
                preferences.edit().putBoolean("isUploadEvent", isChecked).commit();
            }
        }
    };

    /**
     * 退出登录
     */
    private void logout() {
        // Runs the shutdown steps in sequence: track status and the notice loop first, then the
        // saved display flags and selection, then the map, config and sync managers. Only a host
        // that is an XHMainActivity gets the exit hook and the return to login; any other host
        // keeps its screen with this state already cleared.
        TrackManager.getInstance().setTrackStatus(2);

        NoticeLoop.stop();

        //取消队列显示
        AppSettings.getInstance().setBoolean("IS_VISIBLE_MY_TEAMMATE", false);

        //取消人员聚合分散提示
        AppSettings.getInstance().setBoolean("IS_VISIBLE_PERSON_POS_AGGREGATION_DISTRIBUTE", false);

        //清空选中项
        AppSettings.getInstance().setString("address_org_list_select_item", "");

        cn.dradavo.mapzone.manager.MapzoneManager.getInstance().reset(getActivity());

        ConfigManager.getInstance().clear();

        SyncManager.getInstance().stop();

        FragmentActivity activity = getActivity();
        if (activity instanceof XHMainActivity) {
            XHMainActivity xa = (XHMainActivity) activity;
            xa.onBeforeExit(true);
            xa.backToLogin();
        }
    }

    /**
     * 调用系统裁剪图片<br>
     *
     * @param uri  源地址
     */
    protected void startCrop(Uri uri, Bitmap bmap) {
        // A null uri is only logged; the method carries on building the intent.
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // On Android N and later, these flags give the crop activity temporary read and write
            // access to the passed URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        }
        // Without a bitmap the source is the gallery URI, converted to a file path on KitKat and
        // later. With a bitmap, the image is inserted into MediaStore and the returned content URI
        // is used, so the uri argument then serves only the null check.
        if (bmap == null) {
            //相册选照片
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String path = UriPathUtils.getPath(getActivity(), uri);
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
        } else {
            ContentResolver resolver = getActivity().getContentResolver();
            intent.setDataAndType(Uri.parse(MediaStore.Images.Media.insertImage(resolver, bmap, null, null)), "image/*");
        }
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 280);
        intent.putExtra("outputY", 280);
        // Asks for the cropped image inline, which is why handleCropResult reads the "data" extra
        // instead of a file.
        intent.putExtra("return-data", true);
        // Request code 2 routes the crop result to handleCropResult through onResultBody.
        startActivityForResult(intent, 2);
    }


    @Override
    public void onResultBody(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultBody(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 0:// 相册选择
                    startCrop(data.getData(), null);
                    break;
                case 1:// 拍照
                    FileInputStream inputStream = null;
                    Bitmap bitmapSource = null;
                    try {
                        inputStream = new FileInputStream(imagePath);
                        bitmapSource = BitmapFactory.decodeStream(inputStream);
                        //加入旋转角度
                        bitmapSource = ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(imagePath), bitmapSource);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A missing file leaves bitmapSource null, and the flow stops without
                    // cropping.
                    if (bitmapSource == null) {
                        return;
                    }
                    // Because the bitmap is non-null, startCrop takes the MediaStore branch, and
                    // this URI only passes its null check.
                    startCrop(getFileUri(getActivity(), imagePath), bitmapSource);
                    break;
                case 2:// 裁剪结果
                    if (data == null)
                        return;
                    handleCropResult(data);
                    break;
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty root listener consumes taps on blank space so they do not reach views behind
        // this fragment.
        View v = inflater.inflate(R.layout.cd_fragment_xh_my_setting, container, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        bindViews(v);
        loadUserInfo();

        // Registration comes last, after loadUserInfo has set the initial banner state from the
        // login state.
        NetworkMonitor.getInstance().addListener(this);
        return v;
    }

    /**
     * 处理裁剪后的数据<br>
     */
    protected void handleCropResult(Intent data) {
        // Without extras nothing changes; otherwise the returned bitmap is rounded, shown in
        // userIconView and handed to applyAvatar.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bmap = extras.getParcelable("data");
            //把图片绘制成圆形
            Bitmap roundBitmap = ImageUtils.roundBitmap(bmap);
            //在设置头像的地方显示圆形的头像
            userIconView.setImageBitmap(roundBitmap);

            applyAvatar(roundBitmap);

        }

    }

    private void applyAvatar(final Bitmap map) {
    }


    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Every bound row shares this listener, and the view id selects the action; an
            // unmatched id does nothing.
            int id = v.getId();
            if (id == R.id.xh_setting_about_layout) {
                Intent intent_about = new Intent();
                intent_about.setClass(getActivity(), XhAboutActivity.class);
                getActivity().startActivity(intent_about);

            } else if (id == R.id.xh_setting_keep_live_layout) {
                Intent intent_keep = new Intent();
                intent_keep.setClass(getActivity(), XhKeepBackgroundActivity.class);
                getActivity().startActivity(intent_keep);
            } else if (id == R.id.xh_setting_log_send) {
                Intent intent_log = new Intent();
                intent_log.setClass(getActivity(), XhSendEmailActivity.class);
                getActivity().startActivity(intent_log);
            } else if (id == R.id.xh_setting_account_exit) {
                // The dialog closes on either button, but only the confirm button stops card
                // scanning and logs out.
                DialogHelper.showCancelableMessage(getActivity(), getActivity().getString(R.string.app_name), "是否退出程序？", false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_sure) {
                            PatrolCardModel.getInstance().stopScan();
                            logout();
                        }
                    }
                });
            } else if (id == R.id.xh_setting_reset_password) {
                Intent intent_password = new Intent();
                intent_password.setClass(getActivity(), XhResetPasswordActivity.class);
                startActivity(intent_password);
            } else if (id == R.id.xh_setting_user_info) {
                Intent intent_userInfo = new Intent();
                intent_userInfo.setClass(getActivity(), XhUserInformation.class);
                startActivity(intent_userInfo);
            } else if (id == R.id.xh_setting_tianditu_tk_layout) {
                Intent intent_tianditu = new Intent(getActivity(), TianDiTuTokenSettingActivity.class);
                getActivity().startActivity(intent_tianditu);
            } else if (id == R.id.xh_setting_check_update) { //跳转检查更新功能界面
                //检查更新模块
                Intent intent_check = new Intent(getActivity(), UpdateCheckActivity.class);
                startActivity(intent_check);
            } else if (id == R.id.xh_pattern_setting_layout) {
                // Switching is refused while the track status is 1, or while it is 2 with the
                // TRACKISOPEN setting true.
                if (TrackManager.getInstance().getTrackStatus() == 1) {
                    DialogHelper.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                    return;
                }
                boolean isCurrentTracking = AppSettings.getInstance().getBoolean("TRACKISOPEN", false);
                if (TrackManager.getInstance().getTrackStatus() == 2 && isCurrentTracking) {
                    DialogHelper.showMessage(getActivity(), "检测到有未结束的巡护，不能进行巡护模式切换!");
                    return;
                }
                // The prompt text is chosen from getTrackPattern, while the confirmed toggle below
                // flips getTrackSettingPattern.
                String msg = TrackManager.getInstance().getTrackPattern() == 0 ? "当前使用手机模式，确认切换巡护卡模式吗?" : "当前使用巡护卡模式，确认切换手机模式吗?";
                DialogHelper.showMessageWithButtons(getActivity(), "提示", msg, "取消", "确认", new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {
                        if (v.getId() == R.id.dialog_sure) {
                            dialog.dismiss();
                            // A setting pattern of 0 becomes 1, and any other value becomes 0. The
                            // label and card row then follow the new setting pattern.
                            TrackManager.getInstance().setTrackSettingPattern(TrackManager.getInstance().getTrackSettingPattern() == 0 ? 1 : 0);
                            if (TrackManager.getInstance().getTrackSettingPattern() == 0) {
                                PatrolCardModel.getInstance().stopScan();
                                patternText.setText("手机巡护");
                                myCardLayout.setVisibility(View.GONE);
                            } else {
                                ((XHMainActivity) getActivity()).updatePatrolConnectState();
                                patternText.setText("巡护卡巡护");
                                myCardLayout.setVisibility(View.VISIBLE);
                            }

                            //切换巡护方式
                            ((XHMainActivity) getActivity()).refreshTrackButtons();

                        }
                    }
                });
            } else if (id == R.id.xh_my_card) {
                Intent toCardAdmin = new Intent(getActivity(), XhCardActivity.class);
                getActivity().startActivity(toCardAdmin);
            } else if (id == R.id.xh_setting_user) {
                Intent toUserSetting = new Intent(getActivity(), UserSettingActivity.class);
                getActivity().startActivity(toUserSetting);
            }
        }
    };

    private Uri getFileUri(Activity context, String fileName) {
        // From Android M on, a content URI comes from FileProvider under the package name plus
        // ".fileprovider": package "a.b" gives authority "a.b.fileprovider", which must match a
        // declared provider. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //适配 android 6.0 以及以上
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(fileName));
        } else {
            return Uri.fromFile(new File(fileName));
        }
    }


    @Override
    public void onConnectionChanged(boolean isConnected) {
        Log.i(PhoneUtil.label, "我的页面显示状态:" + isHidden());
        // Logs whether the fragment is hidden, then forwards the state; setOfflineTipVisible
        // leaves the banner unchanged while the fragment is hidden.
        setOfflineTipVisible(isConnected);
    }

}
