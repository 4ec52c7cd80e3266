package main.com.mapzone_utils_camera.gallery.selection;

import android.content.Context;

import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;

/**
 * The owner the camera currently takes media for: it may put its own table, record and folder in
 * place of those the intent names, and load the record's media itself.
 */
public interface MediaSelection {

    String resolveTableId(String tableId);

    String resolveGuid(String tableId, String guid);

    String resolveDir(String tableId, String guid, String dir);

    /** True when it loads the record's media for the browser itself (and tells the listener). */
    boolean handleLoad(Context context, String tableName, String mzguid,
                       PhotoFileLoader.PhotoLoadListener listener);
}
