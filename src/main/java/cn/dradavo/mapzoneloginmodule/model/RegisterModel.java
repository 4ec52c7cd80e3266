/*
 * Registers a user with the server: a phone number, an SMS code and a password go to a
 * registration endpoint, with the password RSA-encrypted under a key fetched first. doRegister
 * stores its arguments and the bundle settings in fields, then getPublicKey posts the key request
 * through NetworkClient. Its response handler passes the key JSON to encrypt, which encrypts the
 * password with encryptPwd and calls register. getVerify and verifyPhoneNum are independent
 * requests that parse a CommonResultBean with Gson. The listener field holds whichever listener
 * was stored last, by doRegister or getVerify, and the register chain reports through it.
 */
package cn.dradavo.mapzoneloginmodule.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.RSAUtil;
import cn.dradavo.mapzoneloginmodule.util.HttpUrlConfig;
import cn.dradavo.mapzoneloginmodule.util.MyCallback;
import cn.dradavo.mapzoneloginmodule.util.OkHttpUtils;

import com.google.gson.Gson;

import net.ActionListener;
import net.ActionRequest;
import net.NetworkClient;
import net.ProjectAttachListener;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterModel implements ProjectAttachListener {

    private String phoneNum;
    private String verify;
    private String pwd;
    private String publicKey = "";
    /**
     * These defaults stay when doRegister gets no bundle or the bundle lacks the key;
     * actionVersion and projectParamVersion go into the public-key request.
     */
    private String version = "1001";
    private int actionVersion = 1001;
    private int projectParamVersion = 1001;
    private String projectId = "";
    /**
     * Sent as the operator id of the public-key request.
     */
    private String beputyId = "5a1ffd9aa6";
    /**
     * Base URL for the key request, read from the bundle in doRegister; getPublicKey appends
     * "getPublicKey.do" to it.
     */
    private String service;
    private OnResultListener listener;

    /**
     * Takes the key JSON text, reads the hex strings under "module" and "empoent", encrypts the
     * stored password, and submits the registration with the stored phone and code. A missing
     * field or unparsable text lands in the catch and reports a registration failure.
     */
    private void encrypt(String publicKey) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(publicKey);
            String module = jsonObject.getString("module");
            String empoent = jsonObject.getString("empoent");
            String password = encryptPwd(pwd, module,
                    empoent);
            register(phoneNum, verify, password);
        } catch (Exception e) {
            listener.onFailed("注册失败");
            e.printStackTrace();
        }
    }

    /**
     * Returns the RSA ciphertext of the password as a hex string, or "" when any step throws,
     * including for a null password. Both key parts are parsed as base-16 numbers.
     * BigInteger.toByteArray gives big-endian two's-complement bytes, so a part like "ff" becomes
     * the two bytes 00 ff.
     */
    public static String encryptPwd(String passWord, String module, String empoent) {

        String password = "";
        try {
            BigInteger bigModule = new BigInteger(module, 16);
            BigInteger bigEmpoent = new BigInteger(empoent, 16);
            RSAPublicKey generateRSAPublicKey = RSAUtil.generateRSAPublicKey(bigModule.toByteArray(),
                    bigEmpoent.toByteArray());
            byte[] bytes = new byte[passWord.getBytes().length];
            byte[] srcBytes = passWord.getBytes();
            int index = 0;
            // 密码字节倒序后再加密
            for (byte b : srcBytes) {
                bytes[passWord.getBytes().length - index - 1] = b;
                index++;
            }

            return RSAUtil.bytesToHexString(RSAUtil.encrypt(generateRSAPublicKey, bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * The key request answers on the network thread; the listener is told on the main thread, as
     * the register request tells it.
     */
    private void failOnMainThread() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailed("注册失败"));
    }

    /**
     * Builds the public-key request from the configured versions, project id and operator id,
     * registers this model as the attach listener, and posts the request; the outcome arrives
     * later in the ActionListener below.
     */
    private void getPublicKey() {
        final ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(service + "getPublicKey.do");
        builder.setVersion(actionVersion);
        builder.setProjectVersion(projectParamVersion);
        builder.setProjectId(projectId);
        builder.setOperatorId(beputyId);
        builder.setListener(new ActionListener() {

            @Override
            public void onActionResponse(String response) throws IOException {
                System.out.println("onActionResponse:" + response);
                // The reply is expected as two parts joined by "~", with JSON in the second; a
                // reply with no "~" makes split[1] throw, and the catch reports that as a failure.
                String[] split = response.split("~");
                try {
                    JSONObject jsonObject = new JSONObject(split[1]);

                    String status = jsonObject.getString("status");
                    String msg = "";
                    if (jsonObject.has("msg")) {
                        msg = jsonObject.getString("msg");
                    }
                    // Only status "1" with key version "1001" continues to encryption; any other
                    // status or version reports failure on the main thread.
                    if ("1".equals(status)) {
                        String version = jsonObject.getString("version");
                        String publicKey = jsonObject.getString("publicKey");
                        if ("1001".equals(version)) {
                            encrypt(publicKey);
                        } else {
                            failOnMainThread();
                        }
                    } else {
                        failOnMainThread();
                    }
                } catch (Exception e) {
                    failOnMainThread();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                System.out.println("onFailure:" + errorMessage);
                failOnMainThread();
            }
        });
        ActionRequest request = builder.build();
        request.setAttachListener(this);
        new NetworkClient().postAction(request);
    }

    /**
     * Posts the phone number to the SMS-code endpoint and reports to the listener passed in, not
     * to the field.
     */
    private void netGetVerify(String phone, final OnResultListener listener) {
        OkHttpUtils.post()
                .url(HttpUrlConfig.getServiceIP() + "-register/mobile/sendPhoneCode")
                .addParams("utel", phone)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed() {
                        listener.onFailed("验证码获取失败");
                    }

                    @Override
                    public void onResultSuccess(String content) {

                        CommonResultBean commonResultBean = new Gson().fromJson(content, CommonResultBean.class);
                        // When Gson yields null, as it does for an empty body, neither callback
                        // fires; the other callbacks in this class behave the same way.
                        if (commonResultBean != null) {
                            if (commonResultBean.success) {
                                listener.onSuccess("验证码获取成功");
                            } else {
                                listener.onFailed("验证码获取失败");
                            }
                        }

                    }
                });
    }

    /**
     * Posts the phone, SMS code and encrypted password to the apply endpoint; a rejected
     * application reports the server's msg when present, or else the generic failure text.
     */
    private void register(String phone, String verify, String pwd) {
        OkHttpUtils.post()
                .url(HttpUrlConfig.getServiceIP() + "-register/mobile/apply")
                .addParams("utel", phone)
                .addParams("telcode", verify)
                .addParams("upwd", pwd)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed() {
                        listener.onFailed("注册失败");
                    }

                    @Override
                    public void onResultSuccess(String content) {
                        CommonResultBean commonResultBean = new Gson().fromJson(content, CommonResultBean.class);
                        if (commonResultBean != null) {
                            if (commonResultBean.success) {
                                listener.onSuccess("注册成功");
                            } else {
                                if (commonResultBean.msg != null) {
                                    listener.onFailed("" + commonResultBean.msg);
                                } else {
                                    listener.onFailed("注册失败");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Starts registration. Bundle values replace the current settings, and with a null bundle the
     * earlier values stay, which are the defaults on first use. The result comes later through the
     * listener, once the key request and the apply request have finished.
     */
    public void doRegister(Bundle bundle, String phoneNum, String verify, String pwd, OnResultListener listener) {
        if (bundle != null) {
            service = bundle.getString(LoginCAS.SERVICE);
            version = bundle.getString(LoginCAS.VERSION, "1001");
            actionVersion = bundle.getInt(LoginCAS.ACTIONVERSION, 1001);
            projectParamVersion = bundle.getInt(LoginCAS.PROJECTVERSION, 1001);
            projectId = bundle.getString(LoginCAS.PROJECTID, "");
        }
        this.phoneNum = phoneNum;
        this.verify = verify;
        this.pwd = pwd;
        this.listener = listener;
        getPublicKey();
    }


    /**
     * Sends the same request as netGetVerify, but also stores the listener in the field the
     * register chain uses; its own callbacks still use the parameter.
     */
    public void getVerify(String phone, final OnResultListener listener) {
        this.listener = listener;

        OkHttpUtils.post()
                .url(HttpUrlConfig.getServiceIP() +"-register/mobile/sendPhoneCode")
                .addParams("utel", phone)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed() {
                        listener.onFailed("验证码获取失败");
                    }

                    @Override
                    public void onResultSuccess(String content) {
                        CommonResultBean commonResultBean = new Gson().fromJson(content, CommonResultBean.class);
                        if (commonResultBean != null) {
                            if (commonResultBean.success) {
                                listener.onSuccess("验证码已经发送");
                            } else {
                                listener.onFailed("验证码发送失败");
                            }
                        }
                    }
                });

    }

    @Override
    public void onNetAttachListener(String projectPath, String projectVersion) throws IOException {
        if ("getUserInfo".equals(projectPath)) {

        }
    }

    /**
     * 验证手机号是否已经注册
     */
    public void verifyPhoneNum(String phone, final OnResultListener listener) {
        // A successful checkTel result is reported as the number being free to register. Any
        // unsuccessful result is reported as already registered, and a transport failure uses the
        // registration-failure text.
        OkHttpUtils.post()
                .url(HttpUrlConfig.getServiceIP() + "-register/checkTel")
                .addParams("utel", phone)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed() {
                        listener.onFailed("注册失败");
                    }

                    @Override
                    public void onResultSuccess(String result) {
                        CommonResultBean commonResultBean = new Gson().fromJson(result, CommonResultBean.class);
                        if (commonResultBean != null) {
                            if (commonResultBean.success) {
                                listener.onSuccess("可以注册");
                            } else {
                                listener.onFailed("手机号已注册");
                            }
                        }
                    }
                });
    }
}
