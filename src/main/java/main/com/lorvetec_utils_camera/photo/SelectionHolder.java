/*
 * Singleton created eagerly that exposes a current MediaSelection. This class never assigns the
 * field, so getCurrent returns null unless it is set elsewhere.
 */
package main.com.mapzone_utils_camera.photo;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.gallery.selection.MediaSelection;

public class SelectionHolder {

    private static SelectionHolder INSTANCE = new SelectionHolder();

    public static SelectionHolder getInstance() {
        return INSTANCE;
    }

    private MediaSelection current;

    public SelectionHolder() {
        new ArrayList<>();
    }

    public MediaSelection getCurrent() {
        return current;
    }
}
