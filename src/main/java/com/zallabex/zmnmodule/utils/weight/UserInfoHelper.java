/*
 * Static helpers for a user's map data. checkAndUpdateData lets a download start only after a
 * network check passes and a logged-in user with an id is present. When hasUpdate is set, the user
 * must also confirm in a dialog. syncUserData then downloads data for the cached user whose phone
 * matches the login name. On success it saves business entities and records the new layer version.
 * parseUserFromJson builds an XhUser from the first element of a JSON array.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.MapDataDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoHelper {

    private static void syncUserData(Context context, int finalUserLayerVersion) {
        // The user comes from the local cache table, keyed by the login name, not from
        // UserSession. When none is cached, nothing is downloaded.
        XhUser lastUser = DatabaseManager.getInstance().getCacheTable().findUserByPhone(LoginSet.userLogin.getUser());
        if (lastUser == null) {
            return;
        }
        String userId = lastUser.getUser_id();
        String orgId = lastUser.getOrg_id();
        String orgBh = lastUser.getOrg_bh();
        String zqCode = lastUser.getZqcode();
        String address = ServerConfig.getServerUrl();
        String numberId = lastUser.getUser_phone_num();
        MapDataDownloader.getInstance().download(context, orgId, userId, orgBh, zqCode, address, numberId);
        // Success saves entities and then stores the version as a string, e.g. 7 becomes "7". On
        // error only a log line is written, and the stored layer version stays as it was.
        MapDataDownloader.getInstance().setListener(new MapDataDownloader.DownloadListener2() {
            @Override
            public void onComplete(String msg, Object result) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "数据下载成功");
                BusinessCheckManager.getInstance().saveEntitiesToDb();
                UserSession.getInstance().updateLayerVersion("" + finalUserLayerVersion);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "更新用户数据库完成");
            }

            @Override
            public void onError(String msg, Object result) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "数据下载失败，服务器返回错误：" + msg);
            }
        });
    }

    public static void checkAndUpdateData(Context context, boolean hasUpdate, int userLayerVersion) {
        // Returns without any dialog or download when the network check returns true.
        if (NetworkUtils.getInstance().checkNetworkWithPrompt(context)) {
            return;
        }
        XhUser user = UserSession.getInstance().getUser();
        // A user who exists but has an empty id is rejected the same way as no user at all.
        if (user == null || TextUtils.isEmpty(user.getUser_id())) {
            DialogHelper.showLongToast(context, "获取用户信息失败");
            return;
        }
        if (hasUpdate) {
            DialogHelper.showCancelableMessage(context, "下载或更新数据", "服务器数据有更新，点击确定后更新",
                    false, new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v, Dialog dialog) throws Exception {
                            // Both buttons dismiss the dialog; only a button other than
                            // dialog_cancel goes on to download.
                            dialog.dismiss();
                            int id = v.getId();
                            if (id == R.id.dialog_cancel) {
                                return;
                            }
                            syncUserData(context, userLayerVersion);
                        }
                    });
            // Returns here so that, with an update pending, the download waits for the dialog
            // instead of also running immediately.
            return;
        }
        syncUserData(context, userLayerVersion);
    }

    public static XhUser parseUserFromJson(String json) {
        // Never returns null. Bad JSON or an empty array throws inside the try, and an empty
        // XhUser comes back.
        XhUser object = new XhUser();
        try {
            JSONObject jsonObject = (JSONObject) new JSONArray(json).get(0);
            // These keys are read with getString, which throws when a key is missing. The
            // exception is caught below, so the returned user keeps only the fields set before the
            // missing key.
            object.setUser_id(jsonObject.getString("user_id"));
            object.setReal_name(jsonObject.getString("real_name"));
            object.setUser_department(jsonObject.getString("user_department"));
            object.setSos_sms_phone(jsonObject.getString("sos_sms_phone"));
            object.setSos_call_phone(jsonObject.getString("sos_call_phone"));
            object.setSex(jsonObject.getString("sex"));
            object.setEducation(jsonObject.getString("education"));
            object.setNation(jsonObject.getString("nation"));
            object.setMaritalStatus(jsonObject.getString("maritalStatus"));
            object.setPosition(jsonObject.getString("position"));
            // Optional keys are guarded with has, so their absence leaves the field unset without
            // ending the parse.
            if (jsonObject.has("enable_trtccalling")) {
                object.setEnable_trtccalling(jsonObject.getString("enable_trtccalling"));
            }
            if (jsonObject.has("org_id")) {
                // Once org_id is present, org_bh, org_name and layer_version are treated as
                // required; a missing one stops the parse at that point.
                object.setOrg_id(jsonObject.getString("org_id"));
                object.setOrg_bh(jsonObject.getString("org_bh"));
                object.setOrg_name(jsonObject.getString("org_name"));
                object.setLayer_version(jsonObject.getString("layer_version"));
            }
            if (jsonObject.has("zqcode")) {
                object.setZqcode(jsonObject.getString("zqcode"));
            }
            if (jsonObject.has("zqInfo")) {
                object.setZqInfo(jsonObject.getString("zqInfo"));
            }
            if (jsonObject.has("user_role")) {
                object.setUser_role(jsonObject.getString("user_role"));
            }
            if (jsonObject.has("func_arg_authority")) {
                object.setFunction_list(jsonObject.getString("func_arg_authority"));
            }
            if (jsonObject.has("tdt_tk")) {
                object.setTianditu_tk(jsonObject.getString("tdt_tk"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
