/*
 * Wraps one shared OkHttp client for the module's GET, form POST, multipart upload and streaming
 * calls, most of them built from an HttpRequest's URL and parameter map. GET-style calls and
 * uploads append buildQueryString's output straight after the URL, while form posts send the
 * parameters as an encoded form body. Async variants enqueue the HttpRequest itself as the OkHttp
 * callback, so results reach whatever HttpRequest does in its callback methods. Sync variants
 * block the calling thread on execute. Every request path logs its URL through Log and RunLogger
 * before sending.
 */
package com.zallabex.zmnmodule.track;

import android.text.TextUtils;
import android.util.Log;

import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.sos.TimeStamper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private static final MediaType FORM_DATA = MediaType.parse("application/param; charset=utf-8");
    // 文件格式
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/x-zip; charset=utf-8");

    /**
     * Every request made through this class shares these 10-second connect, read and write
     * timeouts; the field is public, so outside callers can issue their own calls with the same
     * settings.
     */
    public OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS).readTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS).build();
    private static HttpClient instance;

    /**
     * Lazily creates the single instance with a double null check, so only the first callers
     * contend for the class lock.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {    //锁定的对象是HttpClient的Class对象（内存中唯一）
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain a client.
     */
    private HttpClient() {
    }

    /**
     * Returns 1 once the call is enqueued and 0 for a null request; the 1 says nothing about the
     * outcome, which arrives later through the HttpRequest's callback methods.
     */
    public int getAsync(HttpRequest httpRequest) {
        if (httpRequest == null) return 0;
        final String queryString = buildQueryString(httpRequest.getParams());
        String api = String.format("%s%s", httpRequest.getUrl(), queryString);
        Log.d(PhoneUtil.label, "业务接口：" + api + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);

        Request request = new Request.Builder().url(api).get().build();

        client.newCall(request).enqueue(httpRequest);

        return 1;
    }

    /**
     * Blocks until the response arrives and returns the body text whatever the HTTP status;
     * IOException propagates to the caller, and a null request gives "".
     */
    public String getSync(HttpRequest httpRequest) throws IOException {
        if (httpRequest == null) return "";
        final String queryString = buildQueryString(httpRequest.getParams());
        String api = String.format("%s%s", httpRequest.getUrl(), queryString);
        Log.d(PhoneUtil.label, "业务接口：" + api + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);
        Request request = new Request.Builder().url(api).get().build();
        Call call = client.newCall(request);
        Response response = call.execute();
        // string() reads the whole body and closes it, so the body can only be read this once.
        String typeTree = response.body().string();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回结果：" + typeTree);


        return typeTree;
    }


    public int postFormAsync(HttpRequest httpRequest) {
        if (httpRequest == null) return 0;

        FormBody.Builder builder = new FormBody.Builder();
        // Entries whose key or value is null or empty are dropped; addEncoded sends the rest
        // verbatim, so values must already be form-encoded.
        if (httpRequest.getParams() != null) for (Map.Entry<String, String> param : httpRequest.getParams().entrySet()) {
            if (!TextUtils.isEmpty(param.getKey()) && !TextUtils.isEmpty(param.getValue())) {
                builder.addEncoded(param.getKey(), param.getValue());
            }
        }
        RequestBody body = builder.build();

        String api = httpRequest.getUrl();
        Log.d(PhoneUtil.label, "业务接口：" + api + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);
        // This query string is built only for logging; the request itself goes to the bare URL
        // with the form body.
        String queryString = buildQueryString(httpRequest.getParams());
        Log.d(PhoneUtil.label, "业务接口提前未加密前的参数：" + queryString + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口提前未加密前的参数：" + queryString);

        Request request = new Request.Builder().url(api).post(body).build();

        client.newCall(request).enqueue(httpRequest);

        return 1;
    }


    /**
     * Blocking form post that returns the body only for a 2xx status; a non-2xx status, an
     * IOException or a null request all yield "", which callers cannot tell apart from an empty
     * body.
     */
    public String postFormSync(HttpRequest httpRequest) {
        if (httpRequest == null) return "";

        FormBody.Builder builder = new FormBody.Builder();
        if (httpRequest.getParams() != null) for (Map.Entry<String, String> param : httpRequest.getParams().entrySet()) {
            if (!TextUtils.isEmpty(param.getKey()) && !TextUtils.isEmpty(param.getValue())) {
                builder.addEncoded(param.getKey(), param.getValue());
            }
        }
        RequestBody body = builder.build();

        String api = httpRequest.getUrl();
        Log.d(PhoneUtil.label, "业务接口：" + api + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);
        Request request = new Request.Builder().url(api).post(body).build();

        try {
            Call call = client.newCall(request);
            Response response = call.execute();
            if (response.isSuccessful()) {

                String typeTree = response.body().string();
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "接口返回结果：" + typeTree);
                return typeTree;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the request's file as a multipart part named "file" plus each parameter as a text
     * field, and also repeats the parameters in the URL. It returns the body on a 2xx status and
     * "" when there is no file, the status is not 2xx or an IOException occurs.
     */
    public String uploadFile(HttpRequest httpRequest) {
        if (httpRequest == null) return "";

        if (httpRequest.getFile() != null) {
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);// 表单类型


            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), httpRequest.getFile());
            requestBuilder.addFormDataPart("file", httpRequest.getFile().getName(), fileBody);

            Map<String, String> params = httpRequest.getParams();

            if (params != null) {
                // Unlike the form posts, parameters here are not filtered for empty keys or
                // values.
                for (String key : params.keySet()) {
                    requestBuilder.addFormDataPart(key, params.get(key));
                }
            }

            final String queryString = buildQueryString(params);
            String api = String.format("%s%s", httpRequest.getUrl(), queryString);
            Log.d(PhoneUtil.label, "上传接口有:" + api);
            Log.d(PhoneUtil.label, "上传接口有:" + queryString);
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);
            // The token header is read from UserSession at send time.
            Request request = new Request.Builder().url(api).addHeader("Content-Type", "application/json;charset=UTF-8").addHeader("token", UserSession.getInstance().getToken()).method("POST", requestBuilder.build()).build();

            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Runs synchronously on the caller's thread despite taking a callback. Any status reaches
     * onResponse with the code as a string, for example "401" together with the body. Any
     * exception, including one thrown from onResponse itself, is routed to onFailure with its
     * text.
     */
    public void postToken(String api, String token, HttpCallback httpCallback) {
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.addEncoded("token", token);
            RequestBody body = builder.build();

            Request request = new Request.Builder().url(api).post(body).build();
            Call call = client.newCall(request);

            Response response = call.execute();
            int code = response.code();
            String result = response.body().string();
            httpCallback.onResponse(code + "", result);
        } catch (Exception e) {
            e.printStackTrace();
            httpCallback.onFailure(e.toString());
        }
    }

    /**
     * Returns the live body stream without checking the status, so an error page arrives as a
     * stream too. The caller owns the stream and must close it to release the connection; a null
     * request gives null.
     */
    public InputStream openStream(HttpRequest httpRequest) throws IOException {
        if (httpRequest == null) return null;
        final String queryString = buildQueryString(httpRequest.getParams());
        String api = String.format("%s%s", httpRequest.getUrl(), queryString);
        Log.d(PhoneUtil.label, "业务接口：" + api + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + api);

        Request request = new Request.Builder().url(api).get().build();

        Call call = client.newCall(request);
        Response response = call.execute();
        return response.body().byteStream();
    }

    /**
     * Same as the HttpRequest overload but takes a ready-made URL string.
     */
    public InputStream openStream(String srting) throws IOException {

        Log.d(PhoneUtil.label, "业务接口：" + srting + "");
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "业务接口Url:" + srting);

        Request request = new Request.Builder().url(srting).get().build();

        Call call = client.newCall(request);
        Response response = call.execute();

        InputStream inputStream = response.body().byteStream();

        return inputStream;
    }


    /**
     * Enqueues a GET with browser-like User-Agent and Accept headers and returns "" at once. The
     * page arrives later on an OkHttp thread: failures come through onResponse with code "0" and
     * the exception text instead of through onFailure, so callers must tell failures apart by the
     * code.
     */
    public String fetchHtml(String url, HttpCallback callback) {

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Mobile Safari/537.36")
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("getLocalMsg", e.toString());
                //获取失败
                callback.onResponse("0", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                byte[] byteArray = response.body().bytes();
                // The body is always decoded as UTF-8, whatever charset the server declares.
                final String returnMsg = new String(byteArray, "utf-8");
                int code = response.code();
                callback.onResponse(code+"", returnMsg);
            }
        });

        return "";
    }

    /**
     * Joins entries as key=value pairs separated by '&', in the map's iteration order and without
     * encoding or a leading '?'. For example, {a=1,b=x} gives "a=1&b=x", and null or empty gives
     * "".
     */
    private String buildQueryString(Map<String, String> params) {

        if (params == null || params.isEmpty()) return "";

        StringBuilder queryBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            queryBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Strips the trailing '&' left by the loop; the map is known to be non-empty here, so
        // there is always one to strip.
        if (queryBuilder.length() > 0) {
            queryBuilder.delete(queryBuilder.length() - 1, queryBuilder.length());
        }

        return queryBuilder.toString();
    }
}
