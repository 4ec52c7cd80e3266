package com.zallabex.zmnmodule.network;

import okhttp3.OkHttpClient;

/** The one OkHttpClient that the patrol server's Retrofit calls share. */
public class OkHttpClientHelper {
    private static final OkHttpClientHelper instance = new OkHttpClientHelper();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpClientHelper getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
