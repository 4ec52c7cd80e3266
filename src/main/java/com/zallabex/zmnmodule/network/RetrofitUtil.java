/*
 * Builds ApiManage proxies with Retrofit. getRetrofit caches one proxy on the default base URL and
 * delivers callbacks on the main thread; createRetrofitFrom builds a fresh proxy for any base URL
 * on the shared OkHttp client; createRetrofitWget builds one on its own client with a progress
 * interceptor for downloads. Both builders fall back to the default base URL when given null.
 */
package com.zallabex.zmnmodule.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.zallabex.zmnmodule.track.ServerUrls;
import com.zallabex.zmnmodule.network.wget.ProgressInterceptor;
import com.obs.services.model.ProgressListener;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {
    /**
     * The trailing slash is needed because Retrofit rejects a base URL whose path does not end in
     * one.
     */
    private static String BASE_URL = ServerUrls.defaultBaseUrl+"/";
    private static ApiManage api;

    public RetrofitUtil() {
    }

    public static ApiManage createRetrofitFrom(String url) {
        if (url == null)
            url = BASE_URL;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls writes null fields into request JSON, and lenient parsing accepts loosely
        // formed replies instead of failing.
        gsonBuilder.serializeNulls();
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();

        Retrofit retrofit = (new Retrofit.Builder()).baseUrl(url)
                .client(OkHttpClientHelper.getInstance().getOkHttpClient()) // 把okhttp3 client加入retrofit
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())   // 让retrofit 返回的是 Observable
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(ApiManage.class);                // 构造对象实例并返回
    }

    public static ApiManage createRetrofitWget(String url, ProgressListener listener) {
        // A new client per call keeps the progress interceptor off the shared client; with no
        // converter factory only ResponseBody and Void results, as in download, can be read.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ProgressInterceptor(listener)).build();
        if (url == null)
            url = BASE_URL;

        Retrofit retrofit = (new Retrofit.Builder()).baseUrl(url).client(client).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
        return retrofit.create(ApiManage.class);
    }

    public static ApiManage getRetrofit() {
        // The first call builds the proxy and each later call returns that same object.
        if (api == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            gsonBuilder.setLenient();
            Gson gson = gsonBuilder.create();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(OkHttpClientHelper.getInstance().getOkHttpClient())  // 把okhttp3 client加入retrofit
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())    // 让retrofit 返回的是 Observable
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post) // callbacks touch views: on the main thread, as Retrofit does on a device
                    .build();
            api = retrofit.create(ApiManage.class);
        }
        return api;
    }

}
