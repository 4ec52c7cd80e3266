// Stand-in for the call kit's (com.hyphenate.easecallkit) answer to a uid lookup.
package com.hyphenate.easecallkit.base;

import java.util.List;

public interface EaseGetUserAccountCallback {
    void onUserAccount(List<EaseUserAccount> accounts);

    void onSetUserAccountError(int code, String message);
}
