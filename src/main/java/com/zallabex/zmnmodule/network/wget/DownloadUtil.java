/*
 * Runs each request on a new thread of its own and hands the outcome back through a main-looper
 * handler: the version check stores its results in CardBindingState before reporting success or
 * failure, and the download streams the body to disk, posting start, progress in percent, then
 * finish or fail.
 */
package com.zallabex.zmnmodule.network.wget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallabex.zmnmodule.card.CardBindingState;
import com.zallabex.zmnmodule.track.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Patrol card firmware from the server: the newest version's information, and the firmware file.
 * Callbacks come on the main thread.
 */
public class DownloadUtil {
    /**
     * One client for both calls, separate from the one OkHttpClientHelper shares.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface DownFileCallback {
        void fail();

        void succeed();
    }

    /** Asks the update server for the newest card firmware; its version and file name go to CardBindingState. */
    public static void downOtaInfoText(Context context, DownFileCallback callback) {
        new Thread(() -> {
            boolean ok = false;
            try (Response response = client.newCall(new Request.Builder()
                    .url(ServerUrls.defaultBaseUrl + "/update/patrolcard/check?versionCode=0").build()).execute()) {
                JsonObject info = JsonParser.parseString(response.body().string()).getAsJsonObject();
                // Success needs both a 2xx status and a versionName field; a body that is not a
                // JSON object, or a missing url field, throws and ends as failure.
                if (response.isSuccessful() && info.has("versionName")) {
                    String url = info.get("url").getAsString();
                    CardBindingState.getInstance().setCardNumber(info.get("versionName").getAsString());
                    // Keeps the text after the last slash, so a url ending in /fw/card.bin stores
                    // card.bin.
                    CardBindingState.getInstance().setSnInfo(url.substring(url.lastIndexOf('/') + 1));
                    ok = true;
                }
            } catch (Exception ignored) {
            }
            // Copied into an effectively final local so the posted lambda can read it.
            boolean succeeded = ok;
            if (callback != null) main.post(() -> {
                if (succeeded) callback.succeed();
                else callback.fail();
            });
        }).start();
    }

    /** Downloads the file at path on the file server to target. */
    public static void download(String path, String target, DownloadListener listener) {
        // Posted before the thread starts, so onStart is queued ahead of every progress post.
        main.post(listener::onStart);
        new Thread(() -> {
            try (Response response = client.newCall(new Request.Builder().url(ServerUrls.fileServerUrl + path).build()).execute()) {
                if (!response.isSuccessful()) throw new Exception("HTTP " + response.code());
                File file = new File(target);
                file.getParentFile().mkdirs();
                // contentLength is -1 when the server sends no length; percent then stays 0 until
                // onFinish.
                long total = response.body().contentLength(), done = 0;
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example 4096 bytes done of 16384 gives 25.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        main.post(() -> listener.onProgress(percent));
                    }
                }
                main.post(() -> listener.onFinish(target));
            } catch (Exception e) {
                main.post(() -> listener.onFail(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
