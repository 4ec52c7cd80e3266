/*
 * Singleton that holds one MediaGroup between a producer and a later consumer. setData stores the
 * group, and consume returns it and clears it, so a second consume returns null.
 */
package main.com.mapzone_utils_camera.photo;

import java.util.HashMap;

import main.com.mapzone_utils_camera.model.MediaGroup;
import main.com.mapzone_utils_camera.photo.select.Selectable;

public class PendingDataHolder {

    private static PendingDataHolder INSTANCE = new PendingDataHolder();

    public static PendingDataHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Null until setData is called, and null again after each consume.
     */
    private MediaGroup data;

    private PendingDataHolder() {
        HashMap<String, String> l = new HashMap<>();
    }

    // 返回暂存的数据并清空
    public MediaGroup consume() {
        MediaGroup d = data;
        data = null;
        return d;
    }

    public void setData(MediaGroup data) {
        this.data = data;
    }
    public void setSelection(Selectable selectable) {

    }
    public void prepare(String id) {

    }
}
