/*
 * Logs a user in to the server in the background and reports the outcome to an AsyncTaskBase
 * callback. login checks the network, sends the user name and the MD5 hash of the password as a
 * form POST, and base64-decodes the reply. The reply holds a status code followed by JSON.
 * stripFromBracket cuts out the code, and extractJson keeps the JSON part. The code is mapped to a
 * message, or to the JSON when it is "0", and the callback's notifyResult receives a success flag
 * and that text.
 */
package com.zallabex.zmnmodule.login;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.AsyncTaskBase;
import com.zallabex.zmnmodule.login.net.interceptor.LoggingInterceptor;
import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.util.EncodeUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用户登录
 *
 */

public class UserLogin
{

    /**
     * 用户登录
     *
     * @param userName      登录账号
     * @param password      登录密码
     * @param loginCallback 登录回调对象
     */
    public static void login(final String userName, final String password, final AsyncTaskBase<String>
            loginCallback)
    {
        // SERIAL_EXECUTOR runs queued logins one at a time off the caller's thread; notifyResult
        // is called from this worker thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {

                // 判断当前网络状况
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkState.NETWORK_NO
                        || !NetworkUtils.isConnected())
                {
                    // With no network, the callback gets a failure and no request is sent.
                    loginCallback.notifyResult(false, "当前网络环境不可用。");
                    return;
                }

                boolean isSuccess = false;
                String result = "";
                Response response = null;
                // The server receives only the MD5 hex of the password, never the plain text.
                String pw = EncodeUtil.md5Hex(password);
                String url_ = ServerUrls.baseUrl + "/" + ServerUrls.webServicePath + "/userLogin.do";

              // A new client is built for each login, with 30-second connect and read timeouts and
              // with logging interceptors at both the application and the network level.
              final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new LoggingInterceptor("应用拦截器"))
                        .addNetworkInterceptor(new LoggingInterceptor("网络拦截器")).build();

                FormBody body = new FormBody.Builder()
                        .add("userName", userName)
                        .add("password", pw)
                        .build();


                RunLogger.log("开始登录：用户名：" + userName);

                // The "Connection: close" header asks the server not to keep the socket open.
                Request request = new Request.Builder()
                        .addHeader("Connection", "close")
                        .post(body)
                        .url(url_)
                        .build();
                try
                {
                    response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful())
                    {
                        //base64解码
                        result = EncodeUtil.base64Decode(response.body().string().trim());
                        // The status code is the text before the brackets; for example
                        // "0{\"id\":1}" gives token "0", and the result becomes "{\"id\":1}".
                        String token = stripFromBracket(result);
                        switch (token)
                        {
                            case "0": {
                                isSuccess = true;
                                result = extractJson(result);
                                break;
                            }
                            case "1": {
                                result = "账号或密码错误!" + extractJson(result);
                                break;
                            }
                            case "2": {
                                result = "账号未启用";
                                break;
                            }
                            case "3": {
                                result = "系统内部错误";
                                break;
                            }
                            case "8": {
                                result = "用户已经在其它地方登录";
                                break;
                            }
                            case "9": {
                                result = "token失效";
                                break;
                            }
                            // An unknown code gives an empty message with isSuccess still false.
                            default:
                                result = "";
                        }
                    }
                    else
                    {
                        // Non-2xx replies are reported with the URL, the HTTP code and the
                        // message.
                        result = url_ + "网络请求失败：code = " +
                                response.code() + " 错误信息：" + response.message();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    result = url_ + "网络请求失败：" + e.getMessage();
                    RunLogger.log(result);
                    RunLogger.log(Log.getStackTraceString(e));
                }
                finally
                {
                    // The response is closed on every path so its connection is released.
                    if (response != null)
                    {
                        response.close();
                    }
                }
                loginCallback.notifyResult(isSuccess, result);
            }
        });
    }

    /**
     * Text that already starts with a bracket is returned as it is. Otherwise the cut starts at
     * the lower of the last '[' and the last '{', each clamped at 0. For example "1[{\"a\":1}]"
     * gives 1 and 2, so the result starts at 1, giving "[{\"a\":1}]". If either kind of bracket is
     * absent, its clamp is 0, so the whole trimmed text is returned.
     */
    private static String extractJson(String jsonString)
    {
        jsonString = jsonString.trim();
        if (jsonString.startsWith("[") ||
                jsonString.startsWith("{"))
        {
            return jsonString;
        }
        else
        {
            int begin = Math.max(0, jsonString.lastIndexOf('['));
            begin = Math.min(begin, Math.max(0, jsonString.lastIndexOf('{')));
            jsonString = jsonString.substring(begin);
            return jsonString;
        }
    }

    /**
     * This cuts at the last '[' and then at the last '{' of what is left. For example
     * "0{\"x\":[1]}" becomes "0{\"x\":" and then "0". Text with no brackets, such as "3", is
     * returned whole, and null or empty text gives "".
     */
    private static String stripFromBracket(String result)
    {
        if (!TextUtils.isEmpty(result))
        {
            if (result.contains("["))
            {
                result = result.substring(0, result.lastIndexOf('['));
            }
            if (!TextUtils.isEmpty(result) && result.contains("{"))
            {
                result = result.substring(0, result.lastIndexOf('{'));
            }
        }
        else
        {
            result = "";
        }

        return result;
    }
}
