/*
 * Receives a status code paired with a message text.
 */
package cn.dradavo.mapzone.callback;

public interface StatusReceiver {

    void onStatus(int code, String msg);
}
