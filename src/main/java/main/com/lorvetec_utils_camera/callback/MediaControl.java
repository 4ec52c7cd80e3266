/*
 * Playback control contract covering start, stop, seeking, speed, duration and releasing
 * resources.
 */
package main.com.mapzone_utils_camera.callback;

public interface MediaControl {

    void start();

    void setSpeed(float speed);

    void seekTo(long time);

    void stop();

    void setDuration(long duration);

    void release();
}
