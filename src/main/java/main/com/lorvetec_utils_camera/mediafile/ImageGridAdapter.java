/*
 * Adapts the gallery's picture list to a grid. An optional camera tile sits at position 0, and
 * picture positions are shifted by one to make room for it. Selection is a separate list matched
 * by MediaItem path equality. Replacing the items clears the selection, so selected paths must be
 * set after setItems. Tapping the camera tile finishes the hosting activity and sets a flag that
 * isCamera reports.
 */
package main.com.mapzone_utils_camera.mediafile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvetec_utils_camera.R;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.model.ImageItem;

/**
 * The gallery grid: a camera tile first when showCamera is on (a tap goes back to the camera), then
 * the pictures, each a square thumbnail framed when it is selected.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Context context;
    private boolean showCamera;
    /**
     * Set only by the camera tile's click listener.
     */
    private boolean cameraOpened;
    private final List<ImageItem> items = new ArrayList<>();
    /**
     * Matched through MediaItem.equals, so an item with the same path counts as selected even if
     * it is a different object.
     */
    private final List<ImageItem> selected = new ArrayList<>();
    private int columnWidth;

    public ImageGridAdapter(Context context, boolean showCamera) {
        this.context = context;
        this.showCamera = showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        notifyDataSetChanged();
    }

    /** Whether the camera tile was tapped: the grid went back to the camera it was opened from and picks no more. */
    public boolean isCamera() {
        return cameraOpened;
    }

    public void setItems(List<ImageItem> images) {
        items.clear();
        selected.clear();
        if (images != null) {
            items.addAll(images);
        }
        notifyDataSetChanged();
    }

    /** Marks the pictures of these paths as selected. */
    public void setSelectedPaths(ArrayList<String> paths) {
        selected.clear();
        for (ImageItem item : items) {
            if (paths.contains(item.path)) {
                selected.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /** Selects the picture, or unselects it when it was selected. */
    public void updateItem(ImageItem image) {
        // Toggles in one call: remove returns false when the item was absent, so it is added
        // instead.
        if (!selected.remove(image)) {
            selected.add(image);
        }
        notifyDataSetChanged();
    }

    public void setColumnWidth(int columnWidth) {
        if (this.columnWidth != columnWidth) {
            this.columnWidth = columnWidth;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // With the camera tile shown, 5 pictures give a count of 6.
        return showCamera ? items.size() + 1 : items.size();
    }

    @Override
    public ImageItem getItem(int position) {
        // With showCamera on, position 0 maps to index -1 and returns null, which getView draws as
        // the camera tile; position 3 maps to items[2].
        int index = showCamera ? position - 1 : position;
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a view without a click listener is reused. Recycling the camera tile would
        // otherwise carry its finish-on-tap listener into a picture cell.
        ImageView view = convertView instanceof ImageView && !convertView.hasOnClickListeners() ? (ImageView) convertView : new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Cells use WRAP_CONTENT until setColumnWidth supplies a positive width.
        int size = columnWidth > 0 ? columnWidth : AbsListView.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        ImageItem item = getItem(position);
        if (item == null) {
            view.setImageResource(R.drawable.xh_btn_camera);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setContentDescription(context.getString(R.string.camera_title));
            view.setBackgroundColor(Color.DKGRAY);
            // The context must be an Activity for this cast.
            view.setOnClickListener(v -> {
                cameraOpened = true;
                ((Activity) context).finish();
            });
            return view;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads every 8th pixel in each direction: a 4000×3000 photo decodes at 500×375. An
        // unreadable file yields null and leaves the cell empty.
        options.inSampleSize = 8;
        Bitmap thumbnail = BitmapFactory.decodeFile(item.path, options);
        view.setImageBitmap(thumbnail);
        view.setPadding(6, 6, 6, 6);
        // The colored background shows through the 6-pixel padding as a frame around the selected
        // picture.
        view.setBackgroundColor(selected.contains(item) ? Color.rgb(0, 150, 136) : Color.TRANSPARENT);
        return view;
    }
}
