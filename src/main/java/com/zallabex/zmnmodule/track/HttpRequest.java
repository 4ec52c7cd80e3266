/*
 * Wraps one HTTP call. The nested builder assembles a relative address, parameters, an optional
 * file and the callback, and the built object is then handed to OkHttp as its Callback. Both
 * OkHttp hooks hop onto the shared handler from ServiceLocator before touching the callback, and
 * the response body is first read on a separate ContextThread. A successful body goes through
 * handleResponse, which base64-decodes non-JSON text. It then takes a status code either from JSON
 * via ResponseParser or from the leading character, and routes the result to onResponse or
 * onFailure by that code.
 */
package com.zallabex.zmnmodule.track;

import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextThread;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.network2.NetworkMonitor;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.util.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 请求接口
 * 
 */
public class HttpRequest implements Callback {

    /**
     * Must be set through the builder, because the failure and response paths call it without a
     * null check.
     */
    private HttpCallback callback; // 回调接口
    /**
     * Holds only the relative part service/module/path? built by HttpRequestBuilder; no host is
     * added here.
     */
    private String url; // 请求地址
    private Map<String, String> params; // 请求参数集合
    private File file; // 上传文件对象
    private String extra; // 拓展信息

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Runs on an OkHttp thread, so the callback is posted to the shared handler and reaches the
     * caller on that handler's thread.
     */
    @Override
    public void onFailure(Call call, final IOException e) {
        ServiceLocator.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回结果：" + e.getMessage());
                // The timeout message is chosen when the exception's description contains "timed
                // out"; any other IO error reports its full toString.
                if (e.toString().contains("timed out")) {
                    callback.onFailure("链接超时！");
                } else {
                    callback.onFailure("链接失败！: " + e.toString());
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        /* 请求完成之后的操作 */
        final ResponseBody body = response.body();
        // The blocking stream read runs on its own thread so it stays off the handler thread; only
        // the finished text is posted back.
        new ContextThread(null) {
            @Override
            public void execute() throws Exception {
                final String responseText = readStream(body.byteStream()).trim(); // 返回结果
                ServiceLocator.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String code = responseText;
                            // A non-2xx status reports the body text as the failure reason and
                            // does not mark the network as connected.
                            if (!response.isSuccessful()) {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回失败：" + responseText);
                                callback.onFailure("链接失败！: " + code);
                                return;
                            }
                            NetworkMonitor.getInstance().setConnected(true);
                            if (body != null) {
                                handleResponse(code); // 请求成功之后对返回信息进行分类操作
                            } else {
                                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回失败：" + responseText);
                                callback.onFailure("链接失败！: " + code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回失败：" + e.getMessage());
                            callback.onFailure("链接失败！" + e.getMessage());
                        }
                    }
                });
            }
        }.start();

    }

    // 读取返回流
    public String readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outSteam = null;
        outSteam = new ByteArrayOutputStream();
        // Copies the stream in 256-byte chunks until read returns -1, so the whole body is held in
        // memory.
        byte[] buffer = new byte[256];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        // Decodes with the platform default charset.
        return new String(outSteam.toByteArray());
    }

    // 请求成功之后对返回信息进行分类操作
    private void handleResponse(String result) {
        String code;
        if (TextUtils.isEmpty(result) || result.length() == 0) {
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "返回结果为空值");
            callback.onFailure("返回结果为空值" + result);
            return;
        }
        // Any body not starting with '{' is treated as base64 text and replaced by its decoded
        // form before status parsing.
        if (!result.startsWith("{")) {
            result = EncodeUtil.base64Decode(result);
            // A decoded value of exactly "101" is logged and shown in a dialog, and the method
            // returns without calling the callback.
            if (result.equals("101")) {
                //把没有解析处理的结果记录下来
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回结果解密后的值：" + result);
                DialogHelper.showDefaultTitleMessage(MapzoneApplication.getInstance(), "数据解析出现异常！");
                return;
            }
        }
        if (result.startsWith("{")) {
            ResponseParser parser = new ResponseParser(result);
            code = parser.getStatus();
        } else {
            // Non-JSON text carries its status in the first character and the payload after it.
            // Decoded 0{"a":1} gives code "0" and result {"a":1}. A one-character text such as "5"
            // gives code "5" and keeps result "5".
            code = result.substring(0, 1);
            if (result.length()>1) {
                result = result.substring(1);
            }
            if (result.startsWith("{")) {
                JSONObject jsonObject = JSON.parseObject(result);
                // If the stripped payload is JSON with its own status key, that status replaces
                // the leading character.
                if (jsonObject.containsKey("status")) {
                    ResponseParser parser = new ResponseParser(result);
                    code = parser.getStatus();
                }
            }
        }
        // 状态码为空时按1处理
        if (TextUtils.isEmpty(code)) {
            code = "1";
        }
        // ResponseParser can yield null or an empty string, and both become "1" above. Codes "1",
        // "8" and "9" go to onFailure with the result appended, while "0" and every other code go
        // to onResponse.
        switch (code) {
            case "0": // 接口返回正常
            default:
                //将接口返回记录下来
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回结果解密后的值：" + result);
                callback.onResponse(code, result);
                break;
            case "1": //接口返回异常
                callback.onFailure("服务器异常，请您稍后再试！" + result);
                break;
            case "8": //接口返回异常
                callback.onFailure("服务器异常，请您稍后再试！" + result);
                //将接口返回记录下来
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "tokencode = 8" + " 接口返回结果解密后的值：" + result);
                break;
            case "9": //接口返回异常
                //将接口返回记录下来
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "tokencode = 9" + " 接口返回结果解密后的值：" + result);
                callback.onFailure("服务器异常，请您稍后再试！" + result);
                break;

        }
    }

    /**
     * 构建请求
     * 
     */
    public static class HttpRequestBuilder {

        private HttpCallback callback; // 回调接口
        private String module; // 模块名
        private String service; // 请求服务名称
        private Map<String, String> params; // 请求参数集合
        private String path; // 请求方法地址
        private File file; // 上传文件对象
        private String extra; // 拓展信息

        // 设置请求地址
        public HttpRequestBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        // 设置模块名
        public HttpRequestBuilder setModule(String module) {
            this.module = module;
            return this;
        }

        // 设置请求服务类型
        public HttpRequestBuilder setService(String service) {
            this.service = service;
            return this;
        }

        // 添加一组请求参数
        public HttpRequestBuilder addParam(String key, String value) {
            // The map is created on the first addParam, so params stays null on a request built
            // without any; a repeated key keeps the last value.
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put(key, value);
            return this;
        }

        // 设置请求回调
        public HttpRequestBuilder setCallback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        // 上传一个文件
        public HttpRequestBuilder setFile(File file) {
            this.file = file;
            return this;
        }

        // 创建请求并赋值
        public HttpRequest build() {
            HttpRequest request = new HttpRequest();

            // Joins the three parts with '/' and ends with '?'. An unset part shows up as the text
            // null, so service "s", module "m" and no path give s/m/null?.
            StringBuilder sb = new StringBuilder(
                    service + "/" + module + "/" + path + "?");
            request.callback = this.callback;
            request.params = this.params;
            request.url = sb.toString();
            request.file = file;
            request.extra = extra;

            return request;
        }

    }

    public File getFile() {
        return file;
    }
}
