/*
 * Receives a status code together with a message.
 */
package cn.dradavo.mapzone.callback;

public interface StatusCallback {
    void onStatus(int code, String msg);
}
