package main.com.mapzone_utils_camera.model;

/**
 * What a batch of media taken for one owner (a form, a record) is handed on as, through
 * PendingDataHolder.
 */
public interface MediaGroup {
}
