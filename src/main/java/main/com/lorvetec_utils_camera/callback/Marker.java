/*
 * Empty interface that declares no methods, so implementing it only tags a type.
 */
package main.com.mapzone_utils_camera.callback;

public interface Marker {
}
