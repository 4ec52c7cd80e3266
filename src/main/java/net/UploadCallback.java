/*
 * Handles the reply to a file upload: NetworkClient.uploadFile reads the URL and file from it,
 * enqueues the call with it as the callback, and the outcome goes to the ResultCallback given to
 * setListener. setListener must be called before the call completes, since both callbacks use the
 * listener without a null check.
 */
package net;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UploadCallback implements Callback {
    private File file;

    private String url;

    private ResultCallback listener;

    public UploadCallback(String url) {
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        // Timeouts are recognised by the text "timed out" in the exception's string form; other
        // errors report the full exception text.
        if (e.toString().contains("timed out")) {
            listener.onFailure("链接超时");
        } else {
            listener.onFailure(e.toString());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            listener.onFailure(response.body().string());
            return;
        }
        String res = response.body().string();
        res = res.trim();
        // One outer quote pair is dropped and escaped quotes restored, so "1001{\"k\":\"v\"}"
        // becomes 1001{"k":"v"}.
        if (res.startsWith("\"")) {
            res = res.substring(1);
        }
        if (res.endsWith("\"")) {
            res = res.substring(0, res.lastIndexOf("\""));
        }

        res = res.replaceAll("\\\\\"", "\"");
        // For 1001{"k":"v"}, version is "1001" and data is {"k":"v"}; with no brace, indexOf
        // returns -1 and substring throws.
        int separatorIndex = res.indexOf("{");
        String version = res.substring(0, separatorIndex);
        String data = res.substring(separatorIndex);
        listener.onResult(version, data);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }
}
