/*
 * Holds one process-wide login state number: -1 until set, 0 after an online login, 1 after a
 * local check or when the network drops from 0.
 */
package com.zallabex.zmnmodule.login2;

public class LoginState {

    private static LoginState instance;
    private int state = -1;

    public static LoginState getInstance() {
        if (instance == null) {
            instance = new LoginState();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
