/*
 * Empty interface used as a type tag, taken by PendingDataHolder.setSelection.
 */
package main.com.mapzone_utils_camera.photo.select;

public interface Selectable {
}
