/*
 * Contract for work that is started by execute and stopped by cancel.
 */
package main.com.mapzone_utils_camera.callback;

public interface CancelableTask {
    void execute();

    void cancel();
}
