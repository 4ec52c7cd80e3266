// Stand-in for the call kit's (com.hyphenate.easecallkit) pairing of a call uid and a chat user.
package com.hyphenate.easecallkit.base;

public class EaseUserAccount {
    private final int uid;
    private final String userName;

    public EaseUserAccount(int uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public int getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
