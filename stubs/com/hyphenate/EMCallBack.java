// Stand-in for the chat SDK's (com.hyphenate) result callback: the sign-in service is not rebuilt.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
