/*
 * Result handler for RxHelper.deploy; failures are ignored unless onFailed is overridden.
 */
package com.zallabex.zmnmodule.network;

public abstract class NetCallback<T> {

    public abstract void onCompleted(T result);

    public void onFailed(String message) {
    }
}
