/*
 * Runs a multi-step login against a server: fetch key data, encrypt the password with it,
 * authenticate to get a token, then fetch user info into a LoginInfo. There are two variants. The
 * asynchronous one posts requests through NetworkClient.postAction with this object as listener,
 * so replies arrive in onActionResponse and results go out through onResult. The NotOpenThread
 * methods run each request with executeAction on the calling thread, call LoginResultListener
 * directly and return a boolean. Both variants read and write the same fields (user, pwd,
 * loginResultListener, isAutoLogin, loginInfo), so two logins overlapping on one instance
 * overwrite each other's state.
 */
package cn.dradavo.mapzoneloginmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.mode.ModeHolder;

import net.ActionRequest;
import net.ActionListener;
import net.NetworkClient;
import net.ProjectAttachListener;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入
 */

public class LoginCAS implements ProjectAttachListener, ActionListener {
    private final static String EXCEPTION_MSG = "EXCEPTION_MSG";
    /**
     * Hex strings from the 1001 key payload, read in encryptPwd. They are static, so every
     * instance shares them and each login overwrites them.
     */
    private static String empoent;
    private static String module;
    public static String LOGIN_ACTIVITY = "/login/LoginCASActivity";
    public static String ISCLOSE = "ISCLOSE";
    public static String SERVICE = "SERVICE";
    public static String VERSION = "VERSION";
    public static String ACTIONVERSION = "ACTIONVERSION";
    public static String PROJECTVERSION = "PROJECTVERSION";
    public static String PROJECTID = "PROJECTID";
    public static String MD5VERSION = "MD5VERSION";
    public static String LOGININFO = "LOGININFO";
    /**
     * Settings key for the getUserInfo reply, with user, pwd and token added, saved only when
     * ModeHolder allows it.
     */
    public static final String LOGIN_INFOR = "loginInfor";
    /**
     * Created when auth succeeds and filled in by the user-info step and the attach listener. The
     * success path saves its DES3 JSON.
     */
    private LoginInfo loginInfo;
    /**
     * Settings key for the encrypted login info; the constructor replaces this default.
     */
    public String LOGININFO_ENCRYPT_JSON = "LOGININFO_ENCRYPT_JSON";//登录信息des3加密，json

    private String user;
    /**
     * Hex output of encryptPwd, which the handler saves after a manual asynchronous login
     * succeeds.
     */
    private String encryptionPassword;

    private String pwd;
    private String service;
    private String version;
    private int actionVersion;
    private int projectParamVersion;
    private String projectId;
    /**
     * Sent as the operator id on every request; it stays null unless setBeputyId is called.
     */
    private String beputyId;
    private LoginResultListener loginResultListener;

    /**
     * These result codes are passed to listeners and are also used as Message.what, so the handler
     * can switch on them.
     */
    public static final int LOGIN_SUCCESS = 1; //成功
    public static final int LOGIN_ERROR_USER_PASSWORD = -1; //用户名密码错误
    public static final int LOGIN_ERROR = 0;//其他错误

    /**
     * Optional static hook shared by all instances. When its onParseResult returns true for a
     * step, onActionResponse stops its own handling of that step.
     */
    private static LoginCallback callback;//登录解析网络返回结果

    /**
     * The argument becomes the settings key under which the encrypted login info is stored.
     */
    public LoginCAS(String loginInfo_encrypt_json) {
        LOGININFO_ENCRYPT_JSON = loginInfo_encrypt_json;
    }

    public int register(String user, String publicKey) {

        return 0;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return this.pwd;
    }

    /**
     * Receives auto-login results with the same codes. onResult calls it directly instead of going
     * through the handler.
     */
    public interface AutoLoginListen {
        void onResult(int result, String errMsg);
    }

    /**
     * Bound to the main looper, so the LoginResultListener callbacks of the asynchronous manual
     * login run on the main thread. Each message carries its code in what and its text under
     * EXCEPTION_MSG.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    // Password keys are written only for manual logins. Auto-login results never
                    // reach this handler, because onResult sends them to loginListen.
                    if (!isAutoLogin) {
                        AppSettings.getInstance().setLoginName(user);
                        AppSettings.getInstance().setLoginPassword(pwd);
                        AppSettings.getInstance().setString("ENCRYPTION_PASSWORD", encryptionPassword);
                    }
                    AppSettings.getInstance().setLoginName(user);
                    // loginInfo is non-null at this point, because the auth reply creates it
                    // before the user-info step can report success.
                    AppSettings.getInstance().setString(LOGININFO_ENCRYPT_JSON, loginInfo.infoDes3Json());
                    if (loginResultListener != null) {
                        loginResultListener.onLoginResult(LOGIN_SUCCESS, "");
                    }
                    break;
                case LOGIN_ERROR:
                    if (loginResultListener != null) {
                        Bundle bundle = msg.getData();
                        loginResultListener.onLoginResult(LOGIN_ERROR, bundle.getString(EXCEPTION_MSG));
                    }
                    break;
                case LOGIN_ERROR_USER_PASSWORD:
                    if (loginResultListener != null) {
                        Bundle bundle = msg.getData();
                        loginResultListener.onLoginResult(LOGIN_ERROR_USER_PASSWORD, bundle.getString(EXCEPTION_MSG));
                    }
                    break;
            }
        }
    };

    /**
     * Starts the asynchronous manual login. The reply returns as publicKey in onActionResponse,
     * which continues with auth1001. Returns whatever postAction returns, or 0 when building or
     * posting throws, after LOGIN_ERROR is queued on the handler.
     */
    public int getPublicKey(String user, String pwd, LoginResultListener loginResultListener) {
        try {
            isAutoLogin = false;
            this.user = user;
            this.pwd = pwd;
            this.loginResultListener = loginResultListener;
            ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
            builder.setUrl(service + "getPublicKey.do");
            builder.setVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setOperatorId(beputyId);

            builder.setListener(this);
            ActionRequest actionRequest = builder.build();

            actionRequest.setAttachListener(this);
            actionRequest.setVersion(version);
            return new NetworkClient().postAction(actionRequest);
        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + e);
        }
        return 0;
    }

    /**
     * Runs the same key, auth and user-info chain on the calling thread, each step through
     * executeAction. It returns true only when user info is parsed and saved. The listener is
     * called without a null check, so it must be non-null.
     */
    public boolean getPublicKeyNotOpenThread(String user, String pwd, LoginResultListener loginResultListener) {
        String errMsg = "登录遇到未知错误，登录失败：";
        try {
            isAutoLogin = false;
            this.user = user;
            this.pwd = pwd;
            this.loginResultListener = loginResultListener;
            ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
            builder.setUrl(service + "getPublicKey.do");
            builder.setVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setOperatorId(beputyId);

            builder.setListener(this);
            ActionRequest actionRequest = builder.build();

            actionRequest.setAttachListener(this);
            actionRequest.setVersion(version);
            Response response = new NetworkClient().executeAction(actionRequest);
            if (response == null) {
                this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取公钥失败：response=null");
                return false;
            }
            // Any HTTP status other than 200, for example 500, ends the chain here and puts the
            // code in the message.
            if (response.code() != 200) {
                this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取公钥失败：code=" + response.code());
                return false;
            }
            String json = "";
            try {
                json = response.body().string();
                // Synchronous replies are wrapped twice. The outer status reports the request, and
                // actionData holds a JSON string with the step's own status and fields.
                JSONObject loginJson = getLoginJson(json);
                String status = loginJson.getString("status");
                String msg = "";
                if (loginJson.has("msg")) {
                    msg = loginJson.getString("msg");
                }
                if ("1".equals(status)) {//请求成功
                    String actionData = loginJson.getString("actionData");
                    JSONObject actionJson = new JSONObject(actionData);
                    String actionstatus = actionJson.getString("status");
                    String actionmsg = "";
                    if (actionJson.has("msg")) {
                        actionmsg = actionJson.getString("msg");
                    }
                    if ("1".equals(actionstatus)) {
                        String version = actionJson.getString("version");
                        String publicKey = actionJson.getString("publicKey");

                        // Only key version 1001 continues. Any other version falls through to the
                        // final return false.
                        if ("1001".equals(version)) {//1001 解析
                            return auth1001NotOpenThread(publicKey);
                        }
                    } else {
                        this.loginResultListener.onLoginResult(LOGIN_ERROR, actionmsg);
                        return false;
                    }
                } else {
                    this.loginResultListener.onLoginResult(LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                    return false;
                }
            } catch (IOException e) {
                this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取公钥失败：" + e.toString());
                return false;
            } catch (JSONException e) {
                // The raw body is appended, so a parse failure shows exactly what the server sent.
                this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取公钥json解析失敗：" + e.toString() + "\n" + json);
                return false;
            }
        } catch (Exception e) {
            errMsg += e.toString();
            this.loginResultListener.onLoginResult(LOGIN_ERROR, errMsg);
        }
        return false;
    }

    /**
     * 是否已登录（登录信息中有token）
     */
    public boolean isLogin() {
        // Returns false when no login info exists yet, or when its token is null or empty.
        LoginInfo info = getLoginInfo();
        if (info != null && !TextUtils.isEmpty(info.getToken())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 解析Response的Json数据
     */
    private JSONObject getLoginJson(String jsonStr) throws JSONException {
        jsonStr.trim();
        // Unwraps a body sent as a quoted, escaped JSON string. For the quoted text
        // {\"status\":\"1\"}, the outer quotes are cut and each \" becomes a plain quote, giving
        // {"status":"1"}.
        if (jsonStr.startsWith("\"")) {
            jsonStr = jsonStr.substring(1);
        }
        if (jsonStr.endsWith("\"")) {
            jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf("\""));
        }
        jsonStr = jsonStr.replaceAll("\\\\\"", "\"");
        // Drops any text before the first brace. The body must contain a brace, because indexOf
        // returns -1 and substring(-1) throws.
        jsonStr = jsonStr.substring(jsonStr.indexOf("{"));
        return new JSONObject(jsonStr);
    }

    /**
     * Reads the two hex strings from the key payload, encrypts pwd with them and goes straight on
     * to the synchronous auth step, returning that step's result.
     */
    private boolean auth1001NotOpenThread(String data) {
        try {
            JSONObject json = new JSONObject(data);
            module = json.getString("module");
            empoent = json.getString("empoent");
        } catch (JSONException e) {
            e.printStackTrace();
            this.loginResultListener.onLoginResult(LOGIN_ERROR, "公钥json解析失敗：" + e.toString() + "\n" + data);
            return false;
        }
        String pwdStr = encryptPwd(pwd, module, empoent);
        return loginByEncryptionPasswordNotOpenThread(user, pwdStr);
    }

    /**
     * Parses both strings as base-16 numbers, builds the key through RSAUtil, encrypts the
     * password bytes in reverse order and returns the output as hex. Any exception, such as a null
     * pwd or a non-hex string, is printed and the empty string is returned.
     */
    public static String encryptPwd(String pwd, String module, String empoent) {
        String pwdStr = "";
        try {
            //生成去公钥
            BigInteger bi_rsa_n = new BigInteger(module, 16);
            BigInteger bi_rsa_d = new BigInteger(empoent, 16);
            // toByteArray gives big-endian two's-complement bytes, so a value whose top bit is set
            // gains an extra leading zero byte.
            RSAPublicKey pubKey = RSAUtil.generateRSAPublicKey(bi_rsa_n.toByteArray(), bi_rsa_d.toByteArray());
            byte[] pwdBytes = new byte[pwd.getBytes().length];
            byte[] pwdByterReverse = pwd.getBytes();
            // Reverses the bytes. For "abc", i = 0 writes 'a' to index 2 and i = 2 writes 'c' to
            // index 0, giving "cba".
            for (int i = 0; i < pwdByterReverse.length; i++) {
                pwdBytes[pwd.getBytes().length - i - 1] = pwdByterReverse[i];
            }
            byte[] encrypt = RSAUtil.encrypt(pubKey, pwdBytes);
            pwdStr = RSAUtil.bytesToHexString(encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pwdStr;
    }

    @Override
    public void onNetAttachListener(String key, String filePath) throws IOException {
        // Only the file attached to the getUserInfo reply is kept, stored as the project data path
        // in loginInfo. The auth step must already have created loginInfo.
        if ("getUserInfo".equals(key)) {
            loginInfo.setProjectData(filePath);
        }
    }


    /**
     * 获取用户信息
     *
     * @param token
     */
    private int getUserInfo1001(String token) {
        // Asynchronous user-info request; the reply returns as getUserInfo in onActionResponse.
        // Returns postAction's value, or 0 if building or posting throws.
        try {
            ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
            builder.setUrl(service + "getUserInfo.do");
            builder.setVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setOperatorId(beputyId);
            builder.putActionParam("token", token);
            builder.setListener(this);
            ActionRequest actionRequest = builder.build();
            actionRequest.setAttachListener(this);
            actionRequest.setVersion(version);
            return new NetworkClient().postAction(actionRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Synchronous user-info step. On success it fills loginInfo, saves the login name and the DES3
     * JSON itself because this path bypasses the handler, then reports LOGIN_SUCCESS. The password
     * keys that the handler writes are not saved here.
     */
    public boolean getUserInfo1001NotOpenThread(String token) {
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(service + "getUserInfo.do");
        builder.setVersion(actionVersion);
        builder.setProjectVersion(projectParamVersion);
        builder.setProjectId(projectId);
        builder.setOperatorId(beputyId);
        builder.putActionParam("token", token);
        builder.setListener(this);
        ActionRequest actionRequest = builder.build();
        actionRequest.setAttachListener(this);
        actionRequest.setVersion(version);

        //网络请求
        Response response = new NetworkClient().executeAction(actionRequest);
        if (response == null) {
            this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取用户信息失败：response=null");
            return false;
        }
        if (response.code() != 200) {
            this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取用户信息：code=" + response.code());
            return false;
        }
        String json = "";
        try {
            json = response.body().string();
            JSONObject loginJson = getLoginJson(json);
            String status = loginJson.getString("status");
            String msg = "";
            if (loginJson.has("msg")) {
                msg = loginJson.getString("msg");
            }
            if ("1".equals(status)) {//请求成功
                String actionData = loginJson.getString("actionData");
                JSONObject actionJson = new JSONObject(actionData);
                String actionstatus = actionJson.getString("status");
                String actionmsg = "";
                if (actionJson.has("msg")) {
                    actionmsg = actionJson.getString("msg");
                }
                if ("1".equals(actionstatus)) {//解析数据
                    // zqCode, zqName, userName and userId are required, so a missing one throws
                    // JSONException and is reported as a parse failure; userTel is optional.
                    loginInfo.setZqcode(actionJson.getString("zqCode"));
                    loginInfo.setZqInfo(actionJson.getString("zqName"));
                    loginInfo.setUserName(actionJson.getString("userName"));
                    loginInfo.setUserID(actionJson.getString("userId"));
                    if (actionJson.has("userTel")) {
                        loginInfo.setUserTel(actionJson.getString("userTel"));
                    }
                    loginInfo.setActionData(actionJson.toString());
                    loginInfo.setLastLoginTime(System.currentTimeMillis());
                    AppSettings.getInstance().setLoginName(user);
                    AppSettings.getInstance().setString(LOGININFO_ENCRYPT_JSON, loginInfo.infoDes3Json());
                    this.loginResultListener.onLoginResult(LOGIN_SUCCESS, "");
                    return true;
                } else {
                    this.loginResultListener.onLoginResult(LOGIN_ERROR, actionmsg);
                    return false;
                }
            } else {
                this.loginResultListener.onLoginResult(LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                return false;
            }
        } catch (IOException e) {
            this.loginResultListener.onLoginResult(LOGIN_ERROR, "获取用户信息失败：" + e.toString());
            return false;
        } catch (JSONException e) {
            this.loginResultListener.onLoginResult(LOGIN_ERROR, "解析用户信息json失败：" + e.toString() + "\n" + json);
            return false;
        }
    }

    @Override
    public void onFailure(String e) {
        // Failures are sorted by their text. A message containing the server's wrong user name or
        // password phrase becomes LOGIN_ERROR_USER_PASSWORD, and any other becomes LOGIN_ERROR.
        if (e.contains("用户名或者密码出错")) {
            onResult(LOGIN_ERROR_USER_PASSWORD, e);
        } else {
            onResult(LOGIN_ERROR, e);
        }
    }

    @Override
    public void onActionResponse(String response) throws IOException {
        // Asynchronous replies arrive as key~json. actionData[0] names the step, and actionData[1]
        // holds that step's status and fields at the top level.
        String[] actionData = response.split("~");
        try {
            JSONObject data;
            String str;
            // Keys other than the three cases below are ignored.
            switch (actionData[0]) {
                case "publicKey"://得到公钥
                    data = new JSONObject(actionData[1]);
                    str = data.getString("status");
                    String msg = "";
                    if (data.has("msg")) {
                        msg = data.getString("msg");
                    }
                    if ("1".equals(str)) {
                        String version = data.getString("version");
                        String publicKey = data.getString("publicKey");
                        // The hook sees the step before the built-in version check; returning true
                        // ends the login at this point.
                        if (callback != null && callback.onParseResult(actionData[0], data)) {
                            return;
                        }
                        if ("1001".equals(version)) {//1001 解析
                            auth1001(publicKey);
                        }
                    } else {
                        onResult(LOGIN_ERROR, msg);
                    }
                    break;
                case "auth"://验证用户名密码
                    data = new JSONObject(actionData[1]);
                    str = data.getString("status");
                    msg = "";
                    if (data.has("msg")) {
                        msg = data.getString("msg");
                    }
                    if ("1".equals(str)) {
                        String version = data.getString("version");
                        String token = data.getString("token");
                        // A new LoginInfo is made before the hook runs, so a hook that stops here
                        // still leaves the token reachable through getLoginInfo.
                        loginInfo = new LoginInfo();
                        loginInfo.setUser(user);
                        loginInfo.setPwd(pwd);
                        loginInfo.setToken(token);
                        if (callback != null && callback.onParseResult(actionData[0], data)) {
                            return;
                        }
                        if ("1001".equals(version)) {
                            getUserInfo1001(token);
                        }
                    } else {
                        // Here the step's status -1 means a wrong user name or password; any other
                        // non-1 status is a general error.
                        if ("-1".equals(str)) {
                            onResult(LOGIN_ERROR_USER_PASSWORD, msg);
                        } else {
                            onResult(LOGIN_ERROR, msg);
                        }
                    }
                    break;
                case "getUserInfo"://获取用户信息
                    data = new JSONObject(actionData[1]);
                    str = data.getString("status");
                    msg = "";
                    if (data.has("msg")) {
                        msg = data.getString("msg");
                    }
                    if ("1".equals(str)) {
                        String version = data.getString("version");
                        if (callback != null && callback.onParseResult(actionData[0], data)) {
                            return;
                        }
                        if ("1001".equals(version)) {//1001 解析
                            loginInfo.setZqcode(data.getString("zqCode"));
                            loginInfo.setZqInfo(data.getString("zqName"));
                            loginInfo.setUserName(data.getString("userName"));
                            loginInfo.setUserID(data.getString("userId"));
                            if (data.has("userTel")) {
                                loginInfo.setUserTel(data.getString("userTel"));
                            }
                            loginInfo.setActionData(data.toString());
                            loginInfo.setLastLoginTime(System.currentTimeMillis());
                            // Success is reported before the optional copy below is stored. On the
                            // manual path, the handler's settings writes happen later on the main
                            // thread.
                            onResult(LOGIN_SUCCESS, "");

                            ModeHolder modeHolder = ModeHolder.getInstance();
                            // Only when ModeHolder is enabled and allows storing login info is the
                            // reply, plus user, pwd and token, saved under LOGIN_INFOR.
                            if (modeHolder.isEnabled() && modeHolder.isStoreLoginInfo()) {
                                data.put("user", loginInfo.getUser());
                                data.put("pwd", loginInfo.getPwd());
                                data.put("token", loginInfo.getToken());
                                AppSettings.getInstance().setString(LOGIN_INFOR, data.toString());
                            }
                        }
                    } else {
                        onResult(LOGIN_ERROR, msg);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers a result. Auto-logins call loginListen directly on the current thread. Manual
     * logins post a message to the main-thread handler, which also saves settings on success.
     */
    private void onResult(int state, String message) {
        if (isAutoLogin) {
            if (loginListen != null) {
                loginListen.onResult(state, message);
            }
        } else {
            Message msg = new Message();
            msg.what = state;
            Bundle bundle = new Bundle();
            bundle.putString(EXCEPTION_MSG, message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Asynchronous counterpart of auth1001NotOpenThread. Parse and request errors are reported as
     * LOGIN_ERROR through onResult instead of being thrown.
     */
    private void auth1001(String data) throws JSONException {

        try {
            JSONObject json = new JSONObject(data);
            module = json.getString("module");
            empoent = json.getString("empoent");

            //生成去公钥
            String pwdStr = encryptPwd(pwd, module, empoent);

            //用户名登录
            loginByEncryptionPassword(user, pwdStr, loginResultListener);

        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + e);
        }
    }

    /**
     * Set by autoLogin and used by onResult.
     */
    private AutoLoginListen loginListen;
    /**
     * True after autoLogin and false after the manual entry points; it decides how onResult
     * delivers each result.
     */
    private boolean isAutoLogin;

    /**
     * Starts the same asynchronous chain as getPublicKey but marks it automatic, so results skip
     * the handler and the password settings are left untouched. Any loginResultListener set
     * earlier is passed on to the auth step unchanged.
     */
    public void autoLogin(String user, String pwd, AutoLoginListen listen) {
        try {

            loginListen = listen;
            isAutoLogin = true;

            this.user = user;
            this.pwd = pwd;
            ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
            builder.setUrl(service + "getPublicKey.do");
            builder.setVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setOperatorId(beputyId);
            builder.setListener(this);
            ActionRequest actionRequest = builder.build();
            actionRequest.setAttachListener(this);
            actionRequest.setVersion(version);
            new NetworkClient().postAction(actionRequest);
        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + e);
        }
    }

    /**
     * Must run before any request. Each URL is projectService with the action name appended
     * directly, so a service ending in /login/ gives /login/auth.do. md5Version is sent through
     * setVersion on every request.
     */
    public void init(String projectService, String md5Version, int actionVersion, int projectParamVersion, String projectId) {
        service = projectService;
        version = md5Version;
        this.actionVersion = actionVersion;
        this.projectParamVersion = projectParamVersion;
        this.projectId = projectId;
    }

    /**
     * 使用加密后的密码登录
     */
    private void loginByEncryptionPassword(String user, String encryptionPassword, LoginResultListener listener) {
        // Sends the name and encrypted password to auth.do; the reply returns as auth in
        // onActionResponse. encryptionPassword is kept so the handler can save it after a manual
        // success.
        try {
            this.encryptionPassword = encryptionPassword;
            this.loginResultListener = listener;
            ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
            builder.setUrl(service + "auth.do");
            builder.setVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setOperatorId(beputyId);
            builder.putActionParam("name", user);
            builder.putActionParam("password", encryptionPassword);
            builder.setListener(this);
            ActionRequest actionRequest = builder.build();
            actionRequest.setAttachListener(this);
            actionRequest.setVersion(version);
            new NetworkClient().postAction(actionRequest);
        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + e);
        }
    }

    /**
     * Synchronous auth step. Here the outer status -1 maps to LOGIN_ERROR_USER_PASSWORD, whereas
     * the asynchronous path checks the step's own status. On success it creates loginInfo with the
     * plain pwd and the token, then moves straight on to user info.
     */
    private boolean loginByEncryptionPasswordNotOpenThread(String user, String encryptionPassword) {
        String actionmsg = "";
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(service + "auth.do");
        builder.setVersion(actionVersion);
        builder.setProjectVersion(projectParamVersion);
        builder.setProjectId(projectId);
        builder.setOperatorId(beputyId);
        builder.putActionParam("name", user);
        builder.putActionParam("password", encryptionPassword);
        builder.setListener(this);
        ActionRequest actionRequest = builder.build();
        actionRequest.setAttachListener(this);
        actionRequest.setVersion(version);

//网络请求
        Response response = new NetworkClient().executeAction(actionRequest);
        if (response == null) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "登录验证失败：response=null");
            return false;
        }
        if (response.code() != 200) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "登录验证失败：code=" + response.code());
            return false;
        }
        String json = "";
        try {
            json = response.body().string();
            JSONObject loginJson = getLoginJson(json);
            String status = loginJson.getString("status");
            String msg = "";
            if (loginJson.has("msg")) {
                msg = loginJson.getString("msg");
            }
            if ("1".equals(status)) {//请求成功
                String actionData = loginJson.getString("actionData");
                JSONObject actionJson = new JSONObject(actionData);
                String actionstatus = actionJson.getString("status");
                if (actionJson.has("msg")) {
                    actionmsg = actionJson.getString("msg");
                }
                if ("1".equals(actionstatus)) {
                    String version = actionJson.getString("version");
                    String token = actionJson.getString("token");
                    loginInfo = new LoginInfo();
                    loginInfo.setUser(user);
                    loginInfo.setPwd(pwd);
                    loginInfo.setToken(token);

                    if ("1001".equals(version)) {//1001 解析
                        return getUserInfo1001NotOpenThread(token);
                    }
                } else {
                    loginResultListener.onLoginResult(LOGIN_ERROR, actionmsg);
                    return false;
                }
            } else {
                if ("-1".equals(status)) {
                    loginResultListener.onLoginResult(LOGIN_ERROR_USER_PASSWORD, "服务器返回错误 msg: " + msg);
                } else {
                    loginResultListener.onLoginResult(LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                }
                return false;
            }
        } catch (IOException e) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "登录验证失败：" + e.toString());
            return false;
        } catch (JSONException e) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "解析登录返回json失败：" + e.toString() + "\n" + json);
            return false;
        }
        // Reached when auth succeeds but its version is not 1001.
        return false;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setBeputyId(String beputyId) {
        this.beputyId = beputyId;
    }

    /**
     * Static, so the hook applies to every instance, including logins already in progress.
     */
    public static void setCallback(LoginCallback callback) {
        LoginCAS.callback = callback;
    }

    public static LoginCallback getCallback() {
        return callback;
    }

    /**
     * Lets a caller supply stored login info, so that isLogin and the handler can use it.
     */
    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * Read by the handler and by every synchronous step; getPublicKey and
     * getPublicKeyNotOpenThread replace it with their own argument.
     */
    public void setLoginResultListener(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }
}
