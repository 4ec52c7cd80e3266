package com.zallabex.zmnmodule.network.wget;

/** Progress of one file download, in percent. */
public interface DownloadListener {
    void onStart();

    void onProgress(int currentProgress);

    void onFinish(String path);

    void onFail(String errorInfo);
}
