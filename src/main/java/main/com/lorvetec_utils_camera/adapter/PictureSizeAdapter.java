/*
 * Lists PictureSizeItem entries in a plain ArrayAdapter with the given row layout, so each row
 * shows the item's toString text.
 */
package main.com.mapzone_utils_camera.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import main.com.mapzone_utils_camera.ui.PictureSizeItem;

/**
 * The camera's picture sizes, a checkable row each.
 */
public class PictureSizeAdapter extends ArrayAdapter<PictureSizeItem> {

    public PictureSizeAdapter(Context context, int rowLayout, List<PictureSizeItem> sizes) {
        super(context, rowLayout, sizes);
    }
}
