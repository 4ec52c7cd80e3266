package cn.dradavo.mapzoneloginmodule.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 表单 POST 请求：post().url(..).addParams(..).build().execute(callback)
 */
public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String url;
    private final FormBody.Builder params = new FormBody.Builder();

    public static OkHttpUtils post() {
        return new OkHttpUtils();
    }

    public OkHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpUtils addParams(String key, String value) {
        params.add(key, value);
        return this;
    }

    public RequestCall build() {
        return new RequestCall(client.newCall(new Request.Builder().url(url).post(params.build()).build()));
    }

    public static class RequestCall {
        private final Call call;

        RequestCall(Call call) {
            this.call = call;
        }

        public void execute(final MyCallback callback) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(callback::onResultFailed);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String content = response.isSuccessful() ? response.body().string() : null;
                    mainHandler.post(() -> {
                        if (content == null) {
                            callback.onResultFailed();
                        } else {
                            callback.onResultSuccess(content);
                        }
                    });
                }
            });
        }
    }
}
