// Stand-in for the chat SDK's (com.hyphenate) client. The chat and sign-in service is not rebuilt:
// accounts are kept in memory for the app key the client was started with, created once each,
// and signed in with their password.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMClient {
    /** The SDK's code for a wrong user name or password. */
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_ALREADY_EXIST = 203;
    public static final int GENERAL_ERROR = 1;

    private static final EMClient instance = new EMClient();
    private final Map<String, String> accounts = new HashMap<>();
    private EMOptions options = new EMOptions();
    private String currentUser;
    private boolean initialized;

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.options = options;
        initialized = true;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public EMOptions getOptions() {
        return options;
    }

    public synchronized void createAccount(String userName, String password) throws HyphenateException {
        if (!initialized) throw new HyphenateException(GENERAL_ERROR, "SDK not initialized");
        if (accounts.containsKey(userName)) throw new HyphenateException(USER_ALREADY_EXIST, "User already exist");
        accounts.put(userName, password);
    }

    public synchronized void login(String userName, String password, EMCallBack callback) {
        if (!initialized) {
            callback.onError(GENERAL_ERROR, "SDK not initialized");
        } else if (password == null || !password.equals(accounts.get(userName))) {
            callback.onError(USER_AUTHENTICATION_FAILED, "invalid user or password");
        } else {
            currentUser = userName;
            callback.onSuccess();
        }
    }

    public synchronized void logout(boolean unbindToken) {
        currentUser = null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public Manager groupManager() {
        return new Manager();
    }

    public Manager chatManager() {
        return new Manager();
    }

    /** Groups and conversations: this stand-in keeps none. */
    public static class Manager {
        public void loadAllGroups() {
        }

        public void loadAllConversations() {
        }
    }
}
