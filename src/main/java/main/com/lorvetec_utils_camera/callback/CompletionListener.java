/*
 * One-method callback whose onFinish signals that some work has ended.
 */
package main.com.mapzone_utils_camera.callback;

public interface CompletionListener {
    void onFinish();
}
