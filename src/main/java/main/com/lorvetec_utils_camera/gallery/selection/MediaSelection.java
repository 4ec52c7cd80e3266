package main.com.mapzone_utils_camera.gallery.selection;

/**
 * The owner the camera currently takes media for: it may put its own table, record and folder in
 * place of those the intent names.
 */
public interface MediaSelection {

    String resolveTableId(String tableId);

    String resolveGuid(String tableId, String guid);

    String resolveDir(String tableId, String guid, String dir);
}
