/*
 * Fetches the logged-in user's profile from the server, checks it, and pushes its settings into
 * process-wide static fields. fetchUserInfo and refreshUserInfo send the same getLoginUserInfo
 * request with the session token and the sysbh string resource. On a valid body, both call
 * applyUserConfig, UserSession.parseUserInfo and saveTiandituToken. fetchUserInfo reports the
 * outcome, including a layer version, through ResultCallback. refreshUserInfo reports nothing and
 * then calls startTrtcCalling, which may register a chat account and call uploadTodayUsed. State
 * is shared through the UserSession singleton and static fields of StatusFlags, Constants,
 * CameraUtil and ObsConfig.
 */
package com.zallabex.zmnmodule.session;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.common.NumberParser;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.obs.ObsConfig;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.StatusFlags;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.chat.login.ChatLoginManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.utils.weight.UserInfoHelper;

import java.io.IOException;

import main.java.com.mz_map_adjunct.photo.CameraUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
    /**
     * Holds the shared instance that getInstance creates on its first call; the field is public,
     * so other code can also read or replace it directly.
     */
    public static UserInfoManager instance;

    /**
     * Sent as the status argument of ResultCallback.onResult on success; FAILURE_RESULT is sent on
     * every failure path instead.
     */
    public static String SUCCESS_RESULT = "success";
    public static String FAILURE_RESULT = "failure";

    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }

    /**
     * On success versionCode is the layer_version read from the response and error is empty; every
     * failure path passes -1 with a user-facing message.
     */
    public interface ResultCallback {
        void onResult(int versionCode, String status, String error);
    }

    /**
     * When the device is offline or no user is logged in, this returns without ever invoking the
     * callback, so callers must not rely on a result arriving.
     */
    public void fetchUserInfo(Activity activity, ResultCallback callback) {
        if (com.zallabex.zmnmodule.utils.weight.NetworkUtils.getInstance().isOfflineOrNotLogin(activity)) {
            return;
        }
        ServiceLocator.getInstance().getRequestor()
                .getLoginUserInfo(UserSession.getInstance().getToken(), activity.getResources().getString(R.string.sysbh), new HttpCallback() {
            @Override
            public void onActionResponse(String response) throws IOException {
            }

            @Override
            public void onResponse(String response, String bodyString) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取用户信息成功");
                Log.e("onActionResponse", "onActionResponse: " + response);
                // The previously cached session user, not the freshly parsed one, is copied into
                // LoginSet, and this happens before validation, so LoginSet is updated even when
                // the response is then rejected.
                XhUser xhUser = UserSession.getInstance().getUser();
                LoginSet.userLogin.setLoginInfo(xhUser);
                LoginSet.userLogin.setUser(xhUser.getUser());
                LoginSet.userLogin.setPwd(xhUser.getPwd());
                // The parsed bean is used only for the checks below and for applyUserConfig; the
                // session itself is updated from the raw body by parseUserInfo.
                XhUser userBean = UserInfoHelper.parseUserFromJson(bodyString);
                if (userBean == null) {
                    callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，请重新登录。");
                    return;
                }
                // User id, org id, org bh and org name must all be non-empty; the first empty one
                // ends the call with -1, so neither the session nor the static settings are
                // touched.
                if (TextUtils.isEmpty(userBean.getUser_id())) {
                    callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_id())) {
                    callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_bh())) {
                    callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_name())) {
                    callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，缺失用户信息会影响功能使用，请重新登录。");
                    return;
                }
                // The layer version passed here comes from the cached session user, not from the
                // new response.
                UserSession.getInstance().parseUserInfo(bodyString, xhUser.getLayer_version());
                applyUserConfig(userBean);
                // Stays -1 when the body is not a JSON array, when the array is empty (get(0)
                // throws), when the first element has no org_id, or when layer_version is absent;
                // each throwing case is caught by the broad catch below.
                int layer_version = -1;
                try {
                    JSONArray jsonArray = new JSONArray(bodyString);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    if (jsonObject.has("org_id")) {
                        String strVersion = jsonObject.getString("layer_version");
                        layer_version = NumberParser.parseIntOr(strVersion, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after parseUserInfo has been given the new body, so the token it reads
                // comes from the session as updated by this response.
                saveTiandituToken();
                callback.onResult(layer_version, SUCCESS_RESULT, "");
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onResult(-1, FAILURE_RESULT, "获取用户信息失败，请重新登录。");
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取用户信息失败，服务器返回错误：" + errorMessage);
            }
        });
    }

    public void startTrtcCalling() {
        // Two separate checks are made before the chat module is touched; both must pass.
        if (NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.NETWORK_NO) {
            return;
        }
        if (NetworkUtils.isConnected()) {
            // 启用 TRTC 通话时初始化通话模块并上报今日使用
            String token = UserSession.getInstance().getToken();
            XhUser userBean = UserSession.getInstance().getUser();
            // Boolean.parseBoolean ignores case, so "true" or "TRUE" enable calling, while "1",
            // "yes" or an empty value leave it off.
            String enable_trtccalling = userBean.getEnable_trtccalling();
            if (!TextUtils.isEmpty(enable_trtccalling)) {
                boolean isEnableTrcc = Boolean.parseBoolean(enable_trtccalling);
                if (isEnableTrcc && !TextUtils.isEmpty(token)) {
                    // The setup order is options, then call kit, then account registration; the
                    // usage report is sent only after registration.
                    ChatLoginManager chatLoginManager = ChatLoginManager.getInstance(MapzoneApplication.getInstance().getApplicationContext());
                    chatLoginManager.initChatOptions();
                    chatLoginManager.initCallKit();
                    chatLoginManager.registerAccount();
                    uploadTodayUsed(token);
                }
            }
        }
    }

    /**
     * Copies the session user's map token into AppSettings under TIANDITU_TOKEN_KEY; an empty
     * token leaves any previously stored value in place.
     */
    public void saveTiandituToken() {
        String tianditu_tk = UserSession.getInstance().getUser().getTianditu_tk();
        if (!TextUtils.isEmpty(tianditu_tk)) {
            AppSettings.getInstance().setString("TIANDITU_TOKEN_KEY", tianditu_tk);
        }
    }

    /**
     * Background variant of fetchUserInfo that uses the application context and has no caller to
     * report to; failures only reach the run log.
     */
    public void refreshUserInfo() {
        Context context = MapzoneApplication.getInstance().getApplicationContext();
        if (com.zallabex.zmnmodule.utils.weight.NetworkUtils.getInstance().isOfflineOrNotLogin(context)) {
            return;
        }
        // 执行网络请求获取用户信息
        ServiceLocator.getInstance().getRequestor()
                .getLoginUserInfo(UserSession.getInstance().getToken(), context.getResources().getString(R.string.sysbh), new HttpCallback() {
            @Override
            public void onActionResponse(String response) throws IOException {
            }

            @Override
            public void onResponse(String response, String bodyString) {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取用户信息成功");
                Log.e("onActionResponse", "onActionResponse: " + response);
                XhUser xhUser = UserSession.getInstance().getUser();
                LoginSet.userLogin.setLoginInfo(xhUser);
                LoginSet.userLogin.setUser(xhUser.getUser());
                LoginSet.userLogin.setPwd(xhUser.getPwd());
                // 处理响应结果
                XhUser userBean = UserInfoHelper.parseUserFromJson(bodyString);
                // Every validation failure returns silently here, so an incomplete profile also
                // skips the token save and the call setup below.
                if (userBean == null) {
                    return;
                }
                if (TextUtils.isEmpty(userBean.getUser_id())) {
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_id())) {
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_bh())) {
                    return;
                }
                if (TextUtils.isEmpty(userBean.getOrg_name())) {
                    return;
                }
                // Here applyUserConfig runs before parseUserInfo, which is the reverse of the
                // order used in fetchUserInfo.
                applyUserConfig(userBean);
                UserSession.getInstance().parseUserInfo(bodyString, xhUser.getLayer_version());
                //保存天地图token
                saveTiandituToken();
                // 初始化即时通讯
                startTrtcCalling();
            }

            @Override
            public void onFailure(String errorMessage) {
                // 处理错误
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取用户信息失败，服务器返回错误：" + errorMessage);

            }
        });
    }

    /**
     * Reports today's audio and video use with the given token; the result is only logged, and
     * failures are ignored.
     */
    public void uploadTodayUsed(String token) {
        ServiceLocator.getInstance().getRequestor().getTodayUsed(token, new HttpCallback() {
            @Override
            public void onActionResponse(String response) throws IOException {
            }

            @Override
            public void onResponse(String response, String bodyString) {
                // The first callback argument is compared as a status code text, so only "200"
                // goes on to parse the body.
                if (response.equalsIgnoreCase("200")) {
                    try {
                        JSONObject codeObject = new JSONObject(bodyString);
                        if (!codeObject.has("code")) {
                            return;
                        }
                        // get returns the raw JSON value, so this matches only when code is the
                        // JSON string "1000"; a numeric 1000 comes back as an Integer and is not
                        // logged as success.
                        if (codeObject.get("code").equals("1000")) {
                            RunLogger.log("uploadTodayUsed->上传用户今日使用音视频成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Parses the user's function_list JSON, which may hold "function" and "arguments" objects.
     * Each recognised key overwrites one static setting, and a missing key leaves the current
     * value unchanged. All keys share one try block, so a JSONException, for example from a
     * non-numeric value read with getInt, stops processing at that key while earlier assignments
     * stay applied.
     */
    public void applyUserConfig(XhUser userBean) {
        if (userBean == null) {
            return;
        }
        String function_list = userBean.getFunction_list();
        // 配置中含有访问密钥，日志中只记录是否存在
        Log.e("initXhAppConfiguration", "initXhAppConfiguration: " + !TextUtils.isEmpty(function_list));
        if (TextUtils.isEmpty(function_list)) {
            return;//不能继续进行，会解析不了报错
        }

        try {
            JSONObject root = new JSONObject(function_list);

            if (root.has("function")) {
                // Feature switches from the "function" object go into StatusFlags as ints, keeping
                // whatever integer the server sends.
                JSONObject function = (JSONObject) root.get("function");
                if (function.has("APP_EVENTEDIT")) {
                    StatusFlags.mode = function.getInt("APP_EVENTEDIT");
                }
                if (function.has("APP_YOUMENG")) {
                    function.getInt("APP_YOUMENG");
                }
                if (function.has("APP_REALTIME_TRACK")) {
                    StatusFlags.state = function.getInt("APP_REALTIME_TRACK");
                }
                if (function.has("APP_NEARBY_TEAMMATE")) {
                    StatusFlags.count = function.getInt("APP_NEARBY_TEAMMATE");
                }
                if (function.has("APP_MY_TEAMMEMBER")) {
                    StatusFlags.code = function.getInt("APP_MY_TEAMMEMBER");
                }
            }
            if (root.has("arguments")) {
                JSONObject arguments = (JSONObject) root.get("arguments");
                if (arguments.has("ADD_TRACK_POINT")) {
                    arguments.getLong("ADD_TRACK_POINT");
                }
                if (arguments.has("JOBSERVICE_TRAVERSE_TIME")) {
                    // The server value is multiplied by 1000 before storing, e.g. 30 becomes 30000
                    // in Constants.timeoutMs.
                    Constants.timeoutMs = arguments.getLong("JOBSERVICE_TRAVERSE_TIME") * 1000;
                }
                if (arguments.has("DELETE_LOCALTRACK_INTERVALTIME")) {
                    Constants.heartbeatIntervalSec = arguments.getLong("DELETE_LOCALTRACK_INTERVALTIME");
                }
                if (arguments.has("UPDATE_LOCALEVEVT_CHANGEORDELETE")) {
                    arguments.getLong("UPDATE_LOCALEVEVT_CHANGEORDELETE");
                }
                if (arguments.has("UPDATE_CURRENT_LOCATION_SHOW_TYPE")) {
                    Constants.retryCount = arguments.getInt("UPDATE_CURRENT_LOCATION_SHOW_TYPE");
                }

                // Each key below is stored as an int in the Constants field named on its line,
                // exactly as received, with no unit conversion.
                if (arguments.has("userLoginSchedulerIntervalSecond")) {
                    Constants.connectTimeoutSec = arguments.getInt("userLoginSchedulerIntervalSecond");
                }
                if (arguments.has("sendPositionIntervalSecond")) {
                    Constants.readTimeoutSec = arguments.getInt("sendPositionIntervalSecond");
                }
                if (arguments.has("trackSchedulerIntervalSecond")) {
                    Constants.writeTimeoutSec = arguments.getInt("trackSchedulerIntervalSecond");
                }
                if (arguments.has("trackHistoryUploadDays")) {
                    Constants.pollIntervalSec = arguments.getInt("trackHistoryUploadDays");
                }
                if (arguments.has("trackDemandTimeSecond")) {
                    Constants.reportIntervalSec = arguments.getInt("trackDemandTimeSecond");
                }
                if (arguments.has("trackModifyDays")) {
                    Constants.syncIntervalSec = arguments.getInt("trackModifyDays");
                }
                if (arguments.has("trackModifyCount")) {
                    Constants.maxRecords = arguments.getInt("trackModifyCount");
                }
                if (arguments.has("trackDownloadIntervalDays")) {
                    arguments.getInt("trackDownloadIntervalDays");
                }
                if (arguments.has("eventSchedulerIntervalSecond")) {
                    Constants.cacheSizeSec = arguments.getInt("eventSchedulerIntervalSecond");
                }
                if (arguments.has("eventHistoryUploadDays")) {
                    Constants.retryIntervalSec = arguments.getInt("eventHistoryUploadDays");
                }
                if (arguments.has("eventFileSize")) {
                    // The value is kept in Constants.kiloBytes and multiplied by 1024 in int
                    // arithmetic for CameraUtil, e.g. 500 gives a maxImageBytes of 512000.
                    Constants.kiloBytes = arguments.getInt("eventFileSize");
                    CameraUtil.maxImageBytes = Constants.kiloBytes * 1024;
                }
                if (arguments.has("eventAttendanceFileSize")) {
                    // Same conversion for attendance photos, e.g. 200 gives an attendanceMaxBytes
                    // of 204800.
                    Constants.pageSize = arguments.getInt("eventAttendanceFileSize");
                    CameraUtil.attendanceMaxBytes = Constants.pageSize * 1024;
                }
                if (arguments.has("logFileSize")) {
                    Constants.maxLogBytes = arguments.getInt("logFileSize");
                }
                if (arguments.has("messageSchedulerDownloadIntervalSecond")) {
                    Constants.uploadTimeoutSec = arguments.getInt("messageSchedulerDownloadIntervalSecond");
                }
                if (arguments.has("getTeammateInterval")) {
                    Constants.logLevel = arguments.getInt("getTeammateInterval");
                }
                if (arguments.has("getPersionPositionInterval")) {
                    Constants.debugMode = arguments.getInt("getPersionPositionInterval");
                }
                if (arguments.has("ENABLEOBS")) {
                    // getBoolean fails with a JSONException unless the value is a boolean or the
                    // text "true" or "false", which ends processing of the remaining keys.
                    ObsConfig.debugMode = arguments.getBoolean("ENABLEOBS");
                }
                // The storage settings below are copied as strings into ObsConfig static fields
                // and stay there until a later call overwrites them.
                if (arguments.has("ACCESSKEYID")) {
                    ObsConfig.accessKey = arguments.getString("ACCESSKEYID");
                }
                if (arguments.has("ACCESSKEYSECRET")) {
                    ObsConfig.secretKey = arguments.getString("ACCESSKEYSECRET");
                }
                if (arguments.has("ENDPOINT")) {
                    ObsConfig.endpoint = arguments.getString("ENDPOINT");
                }
                if (arguments.has("OBSBUCKETNAME")) {
                    ObsConfig.bucketName = arguments.getString("OBSBUCKETNAME");
                }
                if (arguments.has("OBSFILEPATH")) {
                    ObsConfig.uploadPrefix = arguments.getString("OBSFILEPATH");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
