/*
 * Callback with a single no-argument method called on completion.
 */
package cn.dradavo.mapzone.callback;

public interface CompletionListener {
    void onComplete();
}
