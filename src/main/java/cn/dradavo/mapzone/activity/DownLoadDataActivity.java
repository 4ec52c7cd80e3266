/*
 * Runs the data-download screen. On start it either fetches the mission list for a fixed scheme
 * id, or fetches the scheme list, and then places the matching fragment in
 * download_data_framelayout. Choosing a scheme, which happens automatically when the server
 * returns exactly one, fetches that scheme's details and builds the scope-selection fragment.
 * Every server call is a blocking OkHttp request on one shared client, and each loading flow
 * retries once after an automatic re-login when the server answers code 106. The fields loadState,
 * loginResultCode and loginError carry outcomes from compute to onResult and the error dialogs,
 * and the screen ends by returning either a mission or a scheme and scope selection to its caller.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.transfer.model.MissionInfo;
import app.transfer.model.ScopeBean;
import app.transfer.bean.SchemeBean;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.fragment.MissionFragment;
import cn.dradavo.mapzone.fragment.ScopeSelectFragment;
import cn.dradavo.mapzone.fragment.SchemeFragment;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据下载入口activity,包含方案列表页、范围选择页、任务列表页
 **/
public class DownLoadDataActivity extends MzTitleBarActivity {
    // 连接服务器使用的实例
    private OkHttpClient httpClient;
    // 登录信息
    private LoginInfo loginInfo;
    // 方案列表
    private List<SchemeBean> schemeList = new ArrayList<SchemeBean>();
    // 方案列表界面
    private SchemeFragment schemeFragment;
    // 方案森林资源范围选择界面
    private ScopeSelectFragment scopeFragment;
    // 任务列表
    private MissionFragment missionFragment = null;
    // 网络加载状态 0失败 1方案列表 2任务列表
    private int loadState = -1;
    // 登录错误信息
    private String loginError = "";
    // 登录返回码，-1表示登录失效
    private int loginResultCode = 1;
    // 登录的监听
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int code, String errorMessage) {
            // Recorded so the error dialogs can decide, after the user taps them, whether to open
            // the login screen; each compute resets it to 1 before loading.
            loginResultCode = code;
            // LOGIN_ERROR only records the message text; the stored login data is left as it is.
            if (code == LoginCAS.LOGIN_ERROR) {
                loginError = "token失效，自动登录失败：" + errorMessage;
            }
            // A user/password failure also clears the stored encrypted login JSON and the
            // in-memory login info before recording the same kind of message.
            if (code == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                // 清除原有登录数据
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginError = "token失效，自动登录失败：" + errorMessage;
            }
        }
    };

    /**
     * Builds the single OkHttpClient used by every request here and handed to the scheme fragment;
     * the 3600-second connect, read and write timeouts let one call block for up to an hour. The
     * login info is captured once here and reused by requestSchemes, requestSchemeInfo,
     * requestMissionId and requestScope.
     */
    public DownLoadDataActivity() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(3600, TimeUnit.SECONDS)
                .readTimeout(3600, TimeUnit.SECONDS)
                .writeTimeout(3600, TimeUnit.SECONDS).build();
        loginInfo = LoginSet.userLogin.getLoginInfo();
    }

    // 获取方案列表
    private Response requestSchemes() throws IOException {
        // Sends a GET with token, user_id and the secondary_mapzone_id string resource as
        // deputyId. execute() blocks until the response arrives and throws IOException on network
        // failure; the caller checks the status and the JSON code itself.
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl.Builder httpBuider = HttpUrl
                .parse("http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath + "/v1/schemes.do").newBuilder();
        // 补充地址
        httpBuider.addQueryParameter("token", loginInfo.getToken());
        httpBuider.addQueryParameter("user_id", loginInfo.getUserID());
        httpBuider.addQueryParameter("deputyId", context.getResources().getString(R.string.secondary_mapzone_id));
        requestBuilder.url(httpBuider.build());
        Request request = requestBuilder.build();
        return httpClient.newCall(request).execute();
    }

    // 获取范围选择界面
    public ScopeSelectFragment getScopeFragment() {
        // Returns whatever setScopeFragment last stored; it stays null until a loadScopes call
        // succeeds.
        return this.scopeFragment;
    }

    @Override
    protected boolean isBackIntercepted() {
        // schemeFragment is created only on the scheme-list path, so with a fixed scheme id this
        // test fails and the method returns false. It returns true only after swapping the scheme
        // list back in.
        if (schemeFragment != null) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(
                    R.id.download_data_framelayout);
            if (currentFragment != null
                    && currentFragment instanceof MissionFragment) {
                // 如果返回时当前页面为任务界面，则返回方案界面
                setTitle("数据下载（选择方案）");
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.download_data_framelayout,
                        schemeFragment);
                fragmentTransaction.commit();
                return true;
            } else if (currentFragment != null
                    && currentFragment instanceof ScopeSelectFragment) {
                // 如果返回时当前页面为范围选择界面，则返回方案界面
                setTitle("数据下载（选择方案）");
                // Scope selection also returns to the scheme list, even when a single scheme
                // skipped that list: schemeFragment was still built in that case, so it is shown
                // here for the first time.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.download_data_framelayout,
                        schemeFragment);
                fragmentTransaction.commit();
                return true;
            }
        }
        // Any other current fragment, including the scheme list itself, is left to the default
        // handling.
        return false;
    }

    // 根据方案和范围获取任务ID
    public Response requestMissionId(String missionID, String schemeId)
            throws IOException {
        // user_id=0011&token=abcd&scheme_id=0000000BDAFAAB004B6F&scopes= [{“scopeId”:1},{“scopeId”:2}]
        // 构建RequestBody
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", loginInfo.getToken())
                .addFormDataPart("user_id", loginInfo.getUserID())
                .addFormDataPart("scheme_id", schemeId)
                .addFormDataPart("scopes", missionID).build();
        // Posts a multipart form whose scopes value is passed through unchanged, so the caller
        // must supply the finished JSON array text; it uses the cached loginInfo.
        Request request = new Request.Builder()
                .url("http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath + "/v1/getMissionIdBySchemeAndScopes.do")
                .post(requestBody).build();
        return httpClient.newCall(request).execute();
    }

    // 根据方案id获取任务列表
    public Response requestMissions(String depId) throws IOException {
        // 构建RequestBody
        FormBody requestBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("scheme_id", depId).build();
        // Unlike the other requests, this one reads the token and user id from LoginSet.userLogin
        // on every call, so the retry after an automatic re-login sends whatever login info
        // LoginSet holds at that moment. The body is a URL-encoded form POST.
        Request request = new Request.Builder()
                .url("http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath + "/v1/missions.do")
                .post(requestBody).build();
        return httpClient.newCall(request).execute();
    }

    // 获取方案详情
    public Response requestSchemeInfo(String schemeId) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        // GET with scheme_id, token and user_id as query parameters, taken from the cached
        // loginInfo; it blocks like the other requests.
        HttpUrl.Builder httpBuider = HttpUrl
                .parse("http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath + "/v1/scheme_info.do").newBuilder();
        // 补充地址
        httpBuider.addQueryParameter("scheme_id", schemeId);
        httpBuider.addQueryParameter("token", loginInfo.getToken());
        httpBuider.addQueryParameter("user_id", loginInfo.getUserID());
        requestBuilder.url(httpBuider.build());
        Request request = requestBuilder.build();
        return httpClient.newCall(request).execute();
    }

    /**
     * Shows msg in a cancelable dialog whose click handler closes the activity. Only when the last
     * login result was LOGIN_ERROR_USER_PASSWORD and login verification is enabled does the
     * handler also open the login screen.
     */
    public void showErrorDialog(String msg) {
        DialogHelper.getInstance();
        DialogHelper.showCancelableMessage(this, AppConfig.appName,
                msg, true, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        finish();
                        if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                            if (APPConfiguration.MainPager.isLoginVerification) {
                                LoginHelper.getInstance();
                                LoginHelper.startLoginActivity(DownLoadDataActivity.this, false);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // 设置内容
        super.setContentView(R.layout.download_data_activity);
        setTitle("数据下载");
        reportMessage("数据下载");
        // compute fills either missionFragment, or schemeList and schemeFragment, and sets
        // loadState. onResult switches on loadState rather than on the returned object, so each
        // error path sets loadState to 0 and returns the message text.
        new LoadingTask(this, "请稍等", new TaskCallback() {
            @Override
            public Object compute() {
                // Reset so that a code left by an earlier login attempt cannot trigger the login
                // redirect in showErrorDialog.
                loginResultCode = 1;
                // A non-empty fixedSchemeId skips scheme selection and goes straight to that
                // scheme's missions.
                if (!"".equals(ServerConfig.fixedSchemeId)) {
                    // 获取任务对象
                    List<MissionInfo> missions = new ArrayList<MissionInfo>();
                    try {
                        // 获取任务列表
                        Response response_mission = requestMissions(ServerConfig.fixedSchemeId);
                        // A non-200 status ends the load without reading the body.
                        if (response_mission.code() != 200) {
                            loadState = 0;
                            return "获取任务列表失败 code="
                                    + response_mission.code();
                        }
                        // body().string() consumes the body, so it is read once and the text is
                        // kept for both parsing and error display.
                        String json_string = response_mission.body().string();
                        JSONObject missionsObj = new JSONObject(
                                json_string);
                        // The JSON code field, not the HTTP status, decides the outcome: 100 goes
                        // on to parsing, 106 triggers one re-login attempt, and anything else
                        // shows the raw response.
                        String code = missionsObj.getString("code");
                        // ********************************
                        // 如果检测到用户已经登出
                        if (code.equals("106")) {
                            // getPublicKeyNotOpenThread logs in again with the stored user and
                            // password and reports through loginListener. The request is retried
                            // only once, so a second 106 reaches the non-100 branch and the raw
                            // JSON is shown.
                            LoginInfo temp = LoginSet.userLogin.getLoginInfo();
                            // 尝试自动重新登录一次
                            if (LoginSet.userLogin.getPublicKeyNotOpenThread(
                                    temp.getUser(), temp.getPwd(), loginListener)) {
                                // 重新获取一次任务列表
                                response_mission = requestMissions(ServerConfig.fixedSchemeId);
                                if (response_mission.code() != 200) {
                                    loadState = 0;
                                    return "获取方案列表失败 code="
                                            + response_mission.code();
                                }
                                json_string = response_mission.body().string();
                                missionsObj = new JSONObject(
                                        json_string);
                                code = missionsObj.getString("code");
                            } else {
                                // 不重登录直接提示登录失效
                                loadState = 0;
                                // The message comes from loginListener, which sets it only for
                                // LOGIN_ERROR and LOGIN_ERROR_USER_PASSWORD.
                                return loginError;
                            }
                        }
                        // ********************************
                        if (!code.equals("100")) {
                            loadState = 0;
                            // The whole response text becomes the dialog message.
                            return json_string;
                        } else {
                            // 正常返回码
                            JSONArray dJA = missionsObj.getJSONArray("data");
                            // 解析json格式的字符串
                            for (int i = 0; i < dJA.length(); i++) {
                                JSONObject missionObj = dJA.getJSONObject(i);
                                // Each mission field is optional: strings default to empty,
                                // enableDownload and enableUpload default to 1, and downloadCount
                                // defaults to 0. For example, an object with only missionID m1 and
                                // downloadCount 5 yields empty createTime and name, both enable
                                // flags 1, and count 5.
                                String createTime = "";
                                if (missionObj.has("createTime")) {
                                    createTime = missionObj
                                            .getString("createTime");
                                }
                                String createUserID = "";
                                if (missionObj.has("createUserID")) {
                                    createUserID = missionObj
                                            .getString("createUserID");
                                }
                                int enableDownload = 1;
                                if (missionObj.has("enableDownload")) {
                                    enableDownload = missionObj.getInt("enableDownload");
                                }
                                int enableUpload = 1;
                                if (missionObj.has("enableUpload")) {
                                    enableUpload = missionObj.getInt("enableUpload");
                                }
                                String missionID = "";
                                if (missionObj.has("missionID")) {
                                    missionID = missionObj.getString("missionID");
                                }
                                String missionName = "";
                                if (missionObj.has("missionName")) {
                                    missionName = missionObj.getString("missionName");
                                }
                                long downloadCount = 0;
                                if (missionObj.has("downloadCount")) {
                                    downloadCount = missionObj.getInt("downloadCount");
                                }
                                // Every mission carries fixedSchemeId as its scheme id.
                                MissionInfo mission = new MissionInfo(
                                        createTime, createUserID,
                                        enableDownload, enableUpload,
                                        missionID, missionName, downloadCount,
                                        ServerConfig.fixedSchemeId);
                                missions.add(mission);
                            }
                        }
                    } catch (IOException e) {
                        // Network failures report the exception text together with the request
                        // address.
                        loadState = 0;
                        return "获取任务列表失败" + e.toString() + " 地址：http://"
                                + ServerConfig.getServerAddress()
                                + "/v1/missions.do";
                    } catch (JSONException e) {
                        loadState = 0;
                        return "解析任务列表json失败：" + e.toString();
                    }
                    // 进行排序
                    Collections.sort(missions, new MissionComparator());
                    // 进行页面显示
                    missionFragment = new MissionFragment();
                    // The fragment receives the list already sorted by MissionComparator, highest
                    // downloadCount first, and the fixed scheme id as its request value.
                    missionFragment.setMissionList(missions);
                    missionFragment.setRequestUrl(ServerConfig.fixedSchemeId);
                    // Set only after the fragment is fully configured, because onResult shows
                    // missionFragment as soon as it sees 2.
                    loadState = 2;
                    // onResult ignores the returned value when loadState is 2, so any non-null
                    // value serves here.
                    return 0;
                } else {
                    try {
                        // 获取方案列表
                        Response response_scheme = requestSchemes();
                        // Follows the same steps as the mission branch: status check, JSON code
                        // check with one re-login retry, then parsing.
                        if (response_scheme.code() != 200) {
                            loadState = 0;
                            return "获取方案列表失败 code="
                                    + response_scheme.code();
                        }
                        // The body is read once; the text is reused if the code is not 100.
                        String json_string = response_scheme.body().string();
                        JSONObject schemesJSob = new JSONObject(
                                json_string);
                        String code = schemesJSob.getString("code");
                        // ********************************
                        // 如果检测到用户已经登出
                        if (code.equals("106")) {
                            LoginInfo temp = LoginSet.userLogin.getLoginInfo();
                            // 尝试自动重新登录一次
                            if (LoginSet.userLogin.getPublicKeyNotOpenThread(
                                    temp.getUser(), temp.getPwd(), loginListener)) {
                                // 重新获取一次方案列表
                                response_scheme = requestSchemes();
                                if (response_scheme.code() != 200) {
                                    loadState = 0;
                                    return "获取方案列表失败 code="
                                            + response_scheme.code();
                                }
                                json_string = response_scheme.body().string();
                                schemesJSob = new JSONObject(
                                        json_string);
                                code = schemesJSob.getString("code");
                            } else {
                                // 不重登录直接提示登录失效
                                loadState = 0;
                                return loginError;
                            }
                        }
                        // ********************************
                        if (!code.equals("100")) {
                            loadState = 0;
                            return json_string;
                        } else {
                            // 正常返回码
                            JSONArray dJA = schemesJSob.getJSONArray("data");
                            // 解析json格式的字符串
                            for (int i = 0; i < dJA.length(); i++) {
                                JSONObject scheme = dJA.getJSONObject(i);
                                // createTime, schemeID and schemeName are required: a missing key
                                // throws JSONException, which aborts the whole load. Only enable
                                // is optional and defaults to 1.
                                String createtime = scheme.getString("createTime");
                                int enable = 1;
                                if (scheme.has("enable")) {
                                    enable = scheme.getInt("enable");
                                }
                                String schemeID = scheme.getString("schemeID");
                                String schemeName = scheme.getString("schemeName");
                                // schemeList is a field, so the parsed schemes stay available to
                                // onResult, which reads its size and first entry.
                                SchemeBean schemeBean = new SchemeBean(createtime, enable,
                                        schemeID, schemeName);
                                // 将解析得到的 方案放置到方案列表中
                                schemeList.add(schemeBean);
                            }
                        }
                    } catch (IOException e) {
                        loadState = 0;
                        // Both exception branches return only the exception text, without the
                        // request address.
                        return "" + e.toString();
                    } catch (JSONException e) {
                        loadState = 0;
                        return "" + e.toString();
                    }
                    // 进行排序
                    SchemeComparator comparator = new SchemeComparator();
                    // Sorted by descending enable. Ties compare equal and Collections.sort is
                    // stable, so schemes A, B and C with enable 0, 1, 1 come out as B, C, A.
                    Collections.sort(schemeList, comparator);
                    // 数据封装至方案界面
                    schemeFragment = new SchemeFragment();
                    // 传递Httpclient至方案界面使用
                    schemeFragment.setHttpClient(httpClient);
                    // 将方案列表传递至方案界面进行显示
                    schemeFragment.setSchemeList(schemeList);
                    // loadState 1 lets onResult choose between showing the list and loading scopes
                    // directly.
                    loadState = 1;
                }
                // This null reaches onResult only on the scheme path, where it is not read.
                return null;
            }

            @Override
            public boolean onResult(Context context, Object result) {
                // Runs after compute and dispatches on the loadState that compute set.
                switch (loadState) {
                    case 0:
                        // 出错了，提示后关闭页面
                        String msg = (String) result;
                        showErrorDialog(msg);
                        break;
                    case 1:
                        // A single scheme skips the list and goes straight to loading its scopes;
                        // pressing back on that scope page still leads to the scheme list through
                        // isBackIntercepted.
                        if (schemeList.size() == 1) {
                            // 如果只有一个方案，直接选择这个方案的范围选择
                            loadScopes(schemeList.get(0));
                        } else {
                            // 如果多个方案，显示方案列表
                            setTitle("数据下载（选择方案）");
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.download_data_framelayout, schemeFragment);
                            fragmentTransaction.commit();
                        }
                        break;
                    case 2:
                        // 已经获取到全部的任务，显示任务列表
                        setTitle("数据下载（选择任务）");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.download_data_framelayout, missionFragment);
                        fragmentTransaction.commit();
                        break;
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }
        ).execute();

    }

    /**
     * Loads one scheme's details and builds the scope-selection fragment. Unlike onInitialize,
     * this flow tells success from failure by the returned value: null means success and a String
     * is the message. Errors keep the user on the current page unless the login failed with
     * LOGIN_ERROR_USER_PASSWORD.
     */
    private void loadScopes(SchemeBean schemeBean) {
        // 异步获取服务端数据,等待数据获取完毕后再切换进入范围选择页面
        new LoadingTask(this, "请稍等", new TaskCallback() {
            @Override
            public Object compute() {
                try {
                    // Reset so that only a login attempt made during this load can lead to the
                    // login redirect.
                    loginResultCode = 1;
                    // 通过map维护每一个的森林资源范围
                    Map<String/* childKey */, List<ScopeBean>> s = new HashMap<String, List<ScopeBean>>();
                    //通过map维护每一个的森林资源范围
                    Map<String/* childKey */, Map<String, ScopeBean>> sm = new HashMap<String, Map<String, ScopeBean>>();
                    // s maps each top-level label to its scopes in server order, and sm maps the
                    // same label to those scopes keyed by scopeID; the same loop fills both.
                    Response schemeinfoResponse = requestSchemeInfo(schemeBean.getSchemeId());
                    String json_string = schemeinfoResponse.body().string();
                    JSONObject schemeJSob = new JSONObject(
                            json_string);
                    // The code check and the single re-login retry match the ones in onInitialize.
                    String code = schemeJSob.getString("code");
                    // ********************************
                    // 如果检测到用户已经登出
                    if (code.equals("106")) {
                        LoginInfo temp = LoginSet.userLogin.getLoginInfo();
                        // 尝试自动重新登录一次
                        if (LoginSet.userLogin.getPublicKeyNotOpenThread(
                                temp.getUser(), temp.getPwd(), loginListener)) {
                            // 重新获取一次方案详情
                            schemeinfoResponse = requestSchemeInfo(schemeBean
                                    .getSchemeId());
                            if (schemeinfoResponse.code() != 200) {
                                return "获取方案详情失败 code="
                                        + schemeinfoResponse.code();
                            }
                            json_string = schemeinfoResponse.body().string();
                            schemeJSob = new JSONObject(
                                    json_string);
                            code = schemeJSob.getString("code");
                        } else {
                            // 不重登录直接提示登录失效
                            return loginError;
                        }
                    }
                    // ********************************
                    if (!code.equals("100")) {
                        return json_string;
                    }
                    // data must hold schemeName and a topScopeCodes array whose entries each have
                    // lableName and subScopes; any missing key throws JSONException and ends in
                    // the parse-error message.
                    JSONObject dJB = schemeJSob.getJSONObject("data");
                    String scheme_name = dJB.getString("schemeName");
                    JSONArray topScopeCodes = dJB
                            .getJSONArray("topScopeCodes");
                    // 遍历每个顶级目录
                    for (int i = 0; i < topScopeCodes.length(); i++) {
                        List<ScopeBean> scopeList = new ArrayList<ScopeBean>();
                        Map<String, ScopeBean> scopeMap = new HashMap<String, ScopeBean>();
                        JSONObject topScope = topScopeCodes
                                .getJSONObject(i);
                        String lableName = topScope.getString("lableName");
                        JSONArray subScopeCodes = topScope
                                .getJSONArray("subScopes");
                        // 对于每个顶级目录下的子树信息
                        for (int ir = 0; ir < subScopeCodes.length(); ir++) {
                            JSONObject subScopeObj = subScopeCodes
                                    .getJSONObject(ir);
                            // The raw sub-scope object is passed into the bean together with its
                            // code, id and name.
                            ScopeBean scopeBean = new ScopeBean(0,
                                    subScopeObj.getString("scopeCode"),
                                    subScopeObj.getString("scopeID"), subScopeObj
                                    .getString("scopeName"), subScopeObj);
                            scopeList.add(scopeBean);
                            // A repeated scopeID within one label leaves both entries in the list
                            // but only the last one in the map.
                            scopeMap.put(scopeBean.getScopeId(), scopeBean);
                        }
                        // A repeated lableName replaces the earlier label's list and map, so the
                        // later entry wins in both.
                        s.put(lableName, scopeList);
                        sm.put(lableName, scopeMap);
                    }
                    // 获得服务端的数据后,为对象赋值
                    scopeFragment = new ScopeSelectFragment();
                    scopeFragment.setSchemeId(schemeBean.getSchemeId());
                    // The scheme name from the details response is what the fragment receives as
                    // its project id.
                    scopeFragment.setProjectId(scheme_name);
                    scopeFragment.setScopesByLevel(s);
                    scopeFragment.setScopeMaps(sm);
                    // Stored on the activity so that onResult can fetch it through
                    // getScopeFragment.
                    setScopeFragment(scopeFragment);
                    return null;
                } catch (IOException e) {
                    // The message includes the full request address, including the context path.
                    return "获取方案详情失败" + e.toString() + " 地址：http://"
                            + ServerConfig.getServerAddress() + "/"
                            + ServerConfig.contextPath + "/v1/scheme_info.do";
                } catch (JSONException e) {
                    return "解析方案详情json失败：" + e.toString();
                }
            }

            @Override
            public boolean onResult(Context context, Object result) {
                // A non-null result is always one of the message strings returned by compute.
                if (result != null) {
                    // 出错,显示错误信息停留在页面
                    String msg = (String) result;
                    DialogHelper.getInstance();
                    DialogHelper.showCancelableMessage(DownLoadDataActivity.this,
                            AppConfig.appName, msg, true, new DialogHelper.SafeClickListener() {
                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {
                                    // The dialog only closes, leaving the activity on its current
                                    // page. A user/password login failure also finishes the
                                    // activity, and opens the login screen first when login
                                    // verification is enabled.
                                    dialog.dismiss();
                                    if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                        if (APPConfiguration.MainPager.isLoginVerification) {
                                            LoginHelper.getInstance();
                                            LoginHelper.startLoginActivity(DownLoadDataActivity.this, false);
                                        }
                                        finish();
                                    }
                                }
                            });
                } else {
                    // 成功,再跳转页面
                    FragmentTransaction ft = getSupportFragmentManager()
                            .beginTransaction();
                    // Replaces whatever fragment is current, the scheme list or the empty frame,
                    // with the freshly built scope page.
                    ft.replace(R.id.download_data_framelayout, getScopeFragment());
                    ft.commit();
                    // 设置标题
                    setTitle("数据下载（选择范围）");
                }
                return false;
            }

            @Override
            public void onDismissed(Context context) {
            }
        }
        ).execute();
    }

    // 请求指定范围的数据
    public Response requestScope(ScopeBean child, String schemeId)
            throws IOException {
        // 构建RequestBody
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", loginInfo.getToken())
                .addFormDataPart("user_id", loginInfo.getUserID())
                .addFormDataPart("scheme_id", schemeId)
                .addFormDataPart("scope", child.getScopeJson().toString())
                .build();
        // Posts the chosen scope's JSON text, the scheme id and the cached login fields as a
        // multipart form; it blocks until the response arrives and throws IOException on network
        // failure.
        Request request = new Request.Builder()
                .url("http://" + ServerConfig.getServerAddress() + "/" + ServerConfig.contextPath
                        + "/v1/scope.do").post(requestBody).build();
        return httpClient.newCall(request).execute();
    }

    /**
     * 将选择的任务信息回传
     *
     * @param selmission 选择的任务信息
     */
    public void finishWithMission(MissionInfo selmission) {
        // Returns the chosen mission under KEY_MISSION with result code 4863 and closes the
        // screen; the caller tells this outcome from the scheme outcome, 4864, by that code.
        Intent intent = new Intent();
        intent.putExtra("KEY_MISSION", selmission);
        setResult(4863, intent);
        finish();
    }

    /**
     * 将方案信息回传
     *
     * @param schemeId           方案ID
     * @param selectedScopeNames 选择的所有范围名称
     * @param selectedScopeIds   选择的所有范围编码
     */
    public void finishWithScheme(String selectedScopeNames,
                                 String selectedScopeIds, String schemeId, String schemeName,
                                 String projectName) {
        // selectedScopeIds is stored under SCHEME_SCOPE_JSON and the scope names under
        // SCHEME_SCOPE; result code 4864 separates this outcome from the mission result.
        Intent intent = new Intent();
        intent.putExtra("SCHEME_SCOPE", selectedScopeNames);
        intent.putExtra("SCHEME_ID", schemeId);
        intent.putExtra("SCHEME_NAME", schemeName);
        intent.putExtra("SCHEME_SCOPE_JSON", selectedScopeIds);
        intent.putExtra("SCHEME_PROJECT_NAME", projectName);
        setResult(4864, intent);
        finish();
    }

    /**
     * Called from loadScopes' compute with the newly built fragment, before onResult reads it
     * back.
     */
    public void setScopeFragment(ScopeSelectFragment scopeFragment) {
        this.scopeFragment = scopeFragment;
    }

    /**
     * Raw Comparator that orders SchemeBean by enable, highest first; any other element type
     * throws ClassCastException. Equal values return 0, so a stable sort keeps ties in server
     * order.
     */
    class SchemeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            SchemeBean schemeA = (SchemeBean) lhs;
            SchemeBean schemeB = (SchemeBean) rhs;
            // 排序方法是逆序
            if (schemeA.getEnable() > schemeB.getEnable()) {
                return -1;
            } else if (schemeA.getEnable() == schemeB.getEnable()) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    /**
     * Orders MissionInfo by downloadCount, highest first: counts 3, 10 and 7 sort to 10, 7, 3. It
     * compares values directly instead of subtracting them, so large long counts cannot overflow
     * the result.
     */
    class MissionComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            MissionInfo missionA = (MissionInfo) lhs;
            MissionInfo missionB = (MissionInfo) rhs;
            // 排序方法是逆序
            if (missionA.getDownloadCount() > missionB.getDownloadCount()) {
                return -1;
            } else if (missionA.getDownloadCount() == missionB.getDownloadCount()) {
                return 0;
            } else {
                return 1;
            }
        }

    }
}
