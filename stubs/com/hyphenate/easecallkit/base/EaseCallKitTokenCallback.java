// Stand-in for the call kit's (com.hyphenate.easecallkit) answer to a call token request.
package com.hyphenate.easecallkit.base;

public interface EaseCallKitTokenCallback {
    void onSetToken(String token, int uid);

    void onGetTokenError(int code, String message);
}
