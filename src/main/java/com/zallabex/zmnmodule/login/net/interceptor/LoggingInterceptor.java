package com.zallabex.zmnmodule.login.net.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request of the sign-in client and the time its reply took, under the given tag.
 */
public class LoggingInterceptor implements Interceptor {
    private final String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d(tag, "发送请求 " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Log.d(tag, "收到响应 " + response.code() + " " + request.url() + " "
                + (System.nanoTime() - start) / 1000000 + "ms");
        return response;
    }
}
