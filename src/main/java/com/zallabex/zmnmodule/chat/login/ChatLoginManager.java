/*
 * Sets up the Hyphenate chat client and its call kit, registers or logs in a chat account derived
 * from the session user's phone number, and answers the call kit's requests for RTC tokens and
 * uid-to-account mappings with HTTP GETs to server endpoints. initChatOptions initializes
 * EMClient, and initCallKit configures the kit and then attaches the listener, so chat options
 * should be set before any account or login work. registerAccount logs out, creates the account on
 * a worker thread, then posts a delayed message to loginHandler, which logs in through the static
 * instance. The phoneNumber and password fields carry the credentials from registerAccount to that
 * handler, and both fetch methods deliver results back to the kit through its callbacks on the
 * main thread.
 */
package com.zallabex.zmnmodule.chat.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.cloud.EMHttpClient;
import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallEndReason;
import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallKitListener;
import com.hyphenate.easecallkit.base.EaseCallKitTokenCallback;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.hyphenate.easecallkit.base.EaseGetUserAccountCallback;
import com.hyphenate.easecallkit.base.EaseUserAccount;
import com.hyphenate.easecallkit.utils.EaseFileUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.MultipleVideoActivity;
import com.zallabex.zmnmodule.activity.VideoCallActivity;
import com.zallabex.zmnmodule.login2.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One object per process in practice: getInstance keeps it in the static instance field, and
 * loginHandler reaches login2 only through that field, not through its own enclosing object.
 */
public class ChatLoginManager {


    /**
     * 获取rtc token程序服务器的接口。（token设置整合）
     */
    private String tokenUrl = "http://a1.easemob.com/token/rtcToken/v1";
    /**
     * 获取用户对应uid的接口。（uid设置整合）
     */
    private String channelMapperUrl = "http://a1.easemob.com/channel/mapper";

    /**
     * Used for the power service, string resources, model file paths and the init calls of both
     * SDKs.
     */
    public Context context;

    /**
     * Only stores the context; no SDK work happens until initChatOptions or initCallKit is called.
     */
    public ChatLoginManager(Context context) {
        this.context=context;
    }

    /**
     * Called only at the end of initCallKit, after EaseCallKit.init, so the listener is attached
     * to a kit that already has its config.
     */
    private void registerCallKitListener() {
        EaseCallKitListener callKitListener = new EaseCallKitListener() {

            @Override
            public void onInViteCallMessageSent() {
                Log.e("EaseCallKitListener", "onInViteCallMessageSent: ");
            }

            // Must hand the kit a uid-to-account list through the callback. With a known userName
            // it answers at once with one entry; without it the list comes later from
            // fetchUserAccounts, or an error callback is made.
            @Override
            public void onRemoteUserJoinChannel(String channelName, String userName, int uid, EaseGetUserAccountCallback callback) {
                Log.e("EaseCallKitListener", "onRemoteUserJoinChannel: ");
                /**
                 * 如果回调中有userName信息，直接返回回调就行。
                 * 设置数据到列表
                 */
                if(!TextUtils.isEmpty(userName)) {
                    // Registers the joining account in the kit config before the list reaches the
                    // callback.
                    setCallUserInfo(userName);
                    List<EaseUserAccount> userAccounts = new ArrayList<>();
                    EaseUserAccount userAccount = new EaseUserAccount(uid, userName);
                    userAccounts.add(userAccount);
                    callback.onUserAccount(userAccounts);
                } else {
                    /**
                     * 如果回调中没有userName信息，通过http请求服务器接口，来获取uid和imUserId的对应关系，并设置列表数据。
                     */
                    String url = channelMapperUrl + "?";
                    // The query carries channelName, userAccount (the currently logged-in chat
                    // user) and appkey. For channel "c1" and user "u1" it ends
                    // "?channelName=c1&userAccount=u1&appkey=" followed by the configured key.
                    url = url + "channelName=";
                    url = url + channelName;
                    //实际开发中userAccount应该是当前第三方用户的id
                    url = url + "&userAccount=";
                    url = url + EMClient.getInstance().getCurrentUser();
                    url = url + "&appkey=";
                    url = url + EMClient.getInstance().getOptions().getAppKey();
                    // The joining uid is passed along so fetchUserAccounts can tell which returned
                    // entry belongs to this user.
                    fetchUserAccounts(uid, url, callback);
                }
            }

            @Override
            public void onReceivedCall(EaseCallType callType, String fromUserId, JSONObject ext) {
                // Only wakes the screen for an incoming call; the call type, caller and ext data
                // are not used here.
                Log.e("EaseCallKitListener","onReceivedCall: ");
                //点亮屏幕
                PowerManager powerManager =(PowerManager) context.getSystemService(Context.POWER_SERVICE);//获取电源管理器对象
                Log.e("EaseCallKitListener","屏幕状态: "+powerManager.isScreenOn());//如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The lock is released
                // right away, so the screen then follows the device's normal timeout instead of
                // being held on.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
                wakeLock.acquire();
                wakeLock.release();
            }

            @Override
            public void onCallError(EaseCallKit.EaseCallError type, int errorCode, String description) {
                Log.e("EaseCallKitListener", "onCallError: ");
            }

            @Override
            public void onEndCallWithReason(EaseCallType callType, String userId, EaseCallEndReason reason, long callTime) {
                Log.e("EaseCallKitListener", "onEndCallWithReason: ");
            }

            // Called because initCallKit enables RTC tokens. Builds the token query from
            // userAccount, channelName and appkey, and leaves it to fetchRtcToken to answer with
            // onSetToken or onGetTokenError.
            @Override
            public void onGenerateToken(String userName, String channelName, String appKey, EaseCallKitTokenCallback callback) {
                /**
                 * * 第一步：调用Token server 的接口，将channelName（通道名）,userId(用户id)，appkey（AppKey）传入Token server。
                 * *  第二步：获取调用token server 返回的acessToken 和 agoraUserId，并抛出接口。
                 * */
                String url = tokenUrl+"?";
                url = url+"userAccount=";
                url = url+userName;
                url = url+"&channelName=";
                url = url+channelName;
                url = url+"&appkey=";
                url = url+appKey;
                fetchRtcToken(url,callback);
            }

            @Override
            public void onInviteUsers(Context context, String[] users, JSONObject ext) {
                Log.e("EaseCallKitListener", "onInviteUsers: ");
            }
        };

        // Until this line runs, none of the callbacks above receive call kit events.
        EaseCallKit.getInstance().setCallKitListener(callKitListener);
    }

    /**
     * Starts the account flow. It logs out first, takes the phone number from UserSession as the
     * account name with a fixed password, and stops early if either is empty. Account creation and
     * the later login are both asynchronous.
     */
    public void registerAccount() {
        logout2();
        Log.e("initEMlogin","initEMlogin: ");
        phoneNumber = UserSession.getInstance().getUser().getUser_phone_num();
        password = "12345678";
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
            return;
        }
        //注册失败会抛出HyphenateException
        new Thread(){
            @Override
            public void run() {
                try {
                    // createAccount is a blocking network call that throws HyphenateException on
                    // failure, which is why it runs on a new thread rather than the caller's.
                    EMClient.getInstance().createAccount(phoneNumber, password);
                    Log.e("initEMlogin","isCreateSuccess:");
                } catch (HyphenateException e) {
                    Log.e("initEMlogin","createAccount:"+e.getDescription()+"      e:"+ e.toString());
                    RunLogger.log("initEMlogin   createAccount:"+e.getDescription() +"      e:"+ e.toString());
                    EMLog.e("login->","initEMlogin   createAccount:"+e.getDescription() +"      e:"+ e.toString());
                    // An existing account only produces an extra log line. Every failure path
                    // falls through to the same scheduled login as a success.
                    if (e.getDescription().trim().equals("User already exist")){
                        RunLogger.log("initEMlogin   User already exist:");
                        EMLog.e("login->","initEMlogin   User already exist:");
                    }
                    e.printStackTrace();
                }
                RunLogger.log("initEMlogin   afterCreate:");
                EMLog.e("login->","user_phone_num :"+phoneNumber+"  user_password: "+"***");
                // Login is posted to the handler one second (1000 ms) later whether creation
                // succeeded or not. The message code 1 is not checked by handleMessage.
                loginHandler.sendEmptyMessageDelayed(1,1000);
            }
        }.start();
    }
    /**
     * Written by registerAccount and read later on the worker thread and by loginHandler, so both
     * see the values from the most recent registerAccount call.
     */
    private String phoneNumber = "";
    private String password = "12345678";
    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that constructs
     * this object; that thread needs a Looper. handleMessage goes through the static instance, so
     * getInstance must have created it first.
     */
    private Handler loginHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            EMLog.e("login->", "执行登录");
            ChatLoginManager.instance.login2(phoneNumber,password);
        }
    };
    /**
     * The timeout is 30 * 1000L = 30000 ms. Activity classes are registered before init, and the
     * listener is attached after init.
     */
    public void initCallKit() {
        EaseCallKitConfig callKitConfig = new EaseCallKitConfig();
        callKitConfig.setCallTimeOut(30 * 1000L);//设置呼叫超时时间
        callKitConfig.setAgoraAppId(context.getString(R.string.agoraAppId));//设置声网的appId
        Log.e("initEMOptions",context.getString(R.string.agoraAppId));
        callKitConfig.setEnableRTCToken(true);//设置是否采用rtc鉴权
        callKitConfig.setDefaultHeadImage(EaseFileUtils.getModelFilePath(context, "video_header.png"));//设置默认头像
        callKitConfig.setRingFile(EaseFileUtils.getModelFilePath(context,"phonering.mp3"));//设置自定义铃声
        EaseCallKit.getInstance().registerVideoCallClass(VideoCallActivity.class);//监听被叫页面跳转
        EaseCallKit.getInstance().registerMultipleVideoClass(MultipleVideoActivity.class);
        EaseCallKit.getInstance().init(context, callKitConfig);
        registerCallKitListener();
    }
    /**
     * Logs out of the chat server. Called at the start of registerAccount so the new login begins
     * from a logged-out state.
     */
    public  void logout2() {
        EMClient.getInstance().logout(true);
    }
    /**
     * Set only inside getInstance in this class; loginHandler relies on it being non-null.
     */
    public static ChatLoginManager instance;


    /**
     * Lazily creates the shared object. A context passed on later calls is ignored, and the first
     * one is kept.
     */
    public static ChatLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatLoginManager(context);
        }
        return instance;
    }

    /**
     * Must run before registerAccount or login2, since both call into EMClient. Invitations need
     * explicit acceptance, read receipts are on, and delivery receipts are off.
     */
    public void initChatOptions() {
        EMOptions options = new EMOptions();//初始化chat配置
        options.setAcceptInvitationAlways(false);//设置需要同意后才能接受邀请
        options.setRequireAck(true);//设置是否需要已读回执
        options.setRequireDeliveryAck(false);//设置是否需要已送达回执
        options.setFpaEnable(true);


        options.setAppKey(context.getString(R.string.easemobAppkey));//设置appkey
        Log.e("initEMOptions",context.getString(R.string.easemobAppkey));
        // 调用初始化SDK方法
        EMClient.getInstance().init(context, options);
        // 在做打包混淆时，关闭debug模式，避免消耗不必要的资源
        EMClient.getInstance().setDebugMode(true);
    }
    /**
     * 通过服务器接口获取uid和userAccount的对应关系。
     */
    private void fetchUserAccounts(final int userId, final String url, final EaseGetUserAccountCallback callback) {

        // doInBackground runs the GET off the main thread, and onPostExecute handles the result on
        // the main thread, where the kit callbacks are invoked.
        AsyncTask<String, Void, Pair<Integer, String>> task = new AsyncTask<String, Void, Pair<Integer, String>>() {

            @SuppressLint("StaticFieldLeak")
            @Override
            protected Pair<Integer, String> doInBackground(String... voids) {
                Pair<Integer, String> pair = null;
                try {
                    // A HyphenateException leaves pair null, which onPostExecute reports as error
                    // code 100.
                    pair = EMHttpClient.getInstance().sendRequestWithToken(url, null, EMHttpClient.GET);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                return pair;
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> response) {
                if (response != null) {
                    try {
                        // Only status 200 with a non-empty body is parsed. Any other status, or an
                        // empty body, goes to onSetUserAccountError with the status and body.
                        if (response.first == 200) {
                            String data = response.second;
                            List<EaseUserAccount> list = new ArrayList<>();
                            if (data != null && data.length() > 0) {
                                try {
                                    // Expects a body such as {"result":{"1001":"u1","1002":"u2"}}.
                                    // For a joining uid of 1001 this marks "u1" in the call config
                                    // and returns the accounts (1001,"u1") and (1002,"u2").
                                    JSONObject jsonObj = new JSONObject(data);
                                    JSONObject rtcUidObj = jsonObj.getJSONObject("result");
                                    Iterator iterator = rtcUidObj.keys();
                                    while (iterator.hasNext()) {
                                        String uid = iterator.next().toString();
                                        // A non-numeric key throws NumberFormatException. That
                                        // lands in the inner catch, so neither onUserAccount nor
                                        // an error callback is made for this response.
                                        int userID=Integer.valueOf(uid);
                                        String imUserId = rtcUidObj.optString(uid);

                                        if (userID == userId) {
                                            setCallUserInfo(imUserId);
                                        }
                                        EaseUserAccount userAccount = new EaseUserAccount(userID, imUserId);
                                        list.add(userAccount);
                                    }

                                    callback.onUserAccount(list);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                            } else {
                                callback.onSetUserAccountError(response.first, response.second);
                            }
                        } else {
                            callback.onSetUserAccountError(response.first, response.second);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null response means the request threw in doInBackground, and it is
                    // reported with code 100.
                    callback.onSetUserAccountError(100, "response is null");
                }
            }
        };
        task.execute(url);
    }

    /**
     * 获取rtc token,获取token需要请求服务器接口。
     */
    private void fetchRtcToken(String url, final EaseCallKitTokenCallback callback) {
        // Follows the same request pattern as fetchUserAccounts, but parses a single token object
        // instead of a uid map.
        AsyncTask<String, Void, Pair<Integer, String>> task = new AsyncTask<String, Void, Pair<Integer, String>>() {

            @Override
            protected Pair<Integer, String> doInBackground(String... values) {
                Pair<Integer, String> pair = null;
                try {
                    pair = EMHttpClient.getInstance().sendRequestWithToken(url, null, EMHttpClient.GET);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                return pair;
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> response) {
                if (response != null) {
                    try {
                        if (response.first == 200) {
                            String data = response.second;
                            if (data != null && data.length() > 0) {
                                try {
                                    // Expects top-level accessToken and agoraUserId keys, for
                                    // example {"accessToken":"t","agoraUserId":5} leads to
                                    // onSetToken("t", 5). A missing key throws into the inner
                                    // catch, and no callback is made.
                                    JSONObject jsonObj = new JSONObject(data);
                                    String accessToken = jsonObj.getString("accessToken");
                                    int agoraUid = jsonObj.getInt("agoraUserId");
                                    Log.e("getRtcToken","token->"+accessToken);
                                    // Before handing over the token, registers the current chat
                                    // user's account in the call config.
                                    setCallUserInfo(EMClient.getInstance().getCurrentUser());
                                    callback.onSetToken(accessToken, agoraUid);

                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                            } else {
                                callback.onGetTokenError(response.first, response.second);
                            }
                        } else {
                            callback.onGetTokenError(response.first, response.second);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed request is reported as onSetToken(null, 0) rather than through
                    // onGetTokenError.
                    callback.onSetToken(null, 0);
                }
            }
        };
        task.execute(url);
    }

    /**
     * 设置通话中的用户账号，不设置昵称和头像。
     * @param userAccount
     */
    private void setCallUserInfo(String userAccount) {

        // Called for the joining remote user and, on token fetch, for the local user, so the kit
        // can map RTC uids to chat accounts.
        EaseCallKit.getInstance().getCallKitConfig().setUserInfo(userAccount, null);
    }


    /**
     * Reached from loginHandler one second after registerAccount, or called directly. Empty
     * credentials only produce log lines and no login attempt. The result arrives asynchronously
     * through the EMCallBack.
     */
    public void login2(String userName, String passWord) {
        RunLogger.log("userName>"+userName+"   passWord>"+"***");
        EMLog.e("login->","userName>"+userName+"   passWord>"+"***");
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
            RunLogger.log("userName>"+userName+"   passWord>"+"***"+"    账号或者密码为空，登录环信EM失败。");
            EMLog.e("login->","userName>"+userName+"   passWord>"+"***"+"    账号或者密码为空，登录环信EM失败。");
            return;
        }
        try {//登录环信聊天服务器
            // The catch below covers only exceptions thrown while starting the login. Server-side
            // failures arrive in onError, which logs them without retrying.
            EMClient.getInstance().login(userName, passWord, new EMCallBack() {//回调
                @Override
                public void onSuccess() {
                    // After a successful login, groups and conversations are loaded from local
                    // storage into memory so later chat calls can find them.
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    RunLogger.log(" 登录聊天服务器成功"+" userName->"+userName+"   passWord->"+"***");
                    EMLog.e("login->"," 登录聊天服务器成功"+" userName->"+userName+"   passWord->"+"***");
                }

                @Override
                public void onProgress(int progress, String status) {
                    RunLogger.log(" onProgress   progress->"+progress+"   status->"+status);
                }

                @Override
                public void onError(final int code, final String message) {
                    RunLogger.log("登录聊天服务器失败！" + code +"    "+message);
                    EMLog.e("login->","登录聊天服务器失败！" + code +"    "+message);
                }
            });
        } catch (Exception e) {
            EMLog.e("login->","登录聊天服务器失败！" + e.getMessage());
            e.printStackTrace();

        }
    }
}
