/*
 * Grid adapter that turns a list of media items into tiles of a fixed height. Audio/video items
 * show a play icon and a duration, while images show only a thumbnail. Each view is inflated once
 * and then recycled through a ViewHolder kept in the view's tag. Every bind writes the item's id
 * into the holder, so the shared click listener can find the tapped item. Thumbnail loading is
 * handed to the PhotoDataSource. setItems replaces the list, and the caller must then notify the
 * adapter.
 */
package main.com.mapzone_utils_camera.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.MediaAdapter.ItemTag;
import main.com.mapzone_utils_camera.model.ImageItem;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.download.DeviceUtil;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;

public class PhotoGridAdapter extends BaseAdapter {
    private PhotoDataSource selectionHolder;
    private final LayoutInflater inflater;
    private SafeClickListener clickListener;
    private ArrayList<MediaItem> items;
    /**
     * Tile height in pixels, applied to every newly inflated cell so all rows stay the same height
     * whatever the image size.
     */
    private final int imageHeight;

    public PhotoGridAdapter(Context context,
                            PhotoDataSource selectionHolder,
                            int imageHeight) {
        inflater = LayoutInflater.from(context);
        this.selectionHolder = selectionHolder;
        this.imageHeight = imageHeight;
        // Starts empty, so getCount returns 0 until setItems is called.
        items = new ArrayList<>();
    }

    public void setClickListener(SafeClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id here changes when the list is re-sorted
        // or shrinks; the stable key is the one stored in ItemTag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Height, holder and listener are set only when a view is inflated. Recycled views keep
        // the listener they got when they were created, so setClickListener must be called before
        // the first getView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_layout_grid_show_photo, parent, false);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Inflating with the parent, but not attaching to it, gives the view non-null layout
            // params, which are then overridden with the computed height.
            params.height = imageHeight;
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.previewImage = convertView.findViewById(R.id.im_preview_photo_item_grid_show_photo);
            viewHolder.playIcon = convertView.findViewById(R.id.im_play_icon_item_grid_show_photo);
            viewHolder.timeText = convertView.findViewById(R.id.tv_video_time_item_grid_show_photo);
            viewHolder.nameText = convertView.findViewById(R.id.tv_adjunc_name_item_grid_show_photo);
            convertView.setTag(viewHolder);
            convertView.setOnClickListener(clickListener);
        }
        MediaItem item = getItem(position);
        bindView(convertView, item);
        return convertView;
    }

    private void bindView(View convertView, MediaItem item) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (item instanceof AudioVideoItem) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.timeText.setVisibility(View.VISIBLE);
            AudioVideoItem data = (AudioVideoItem) item;
            // 这里时长可能在加载的时候进行时长的加载。
            if (data.getTimeStatus() == 0) {
                holder.previewImage.setTag(holder.timeText);
            } else {
                holder.timeText.setText(data.getTimeText());
            }
            // The audio/video overload receives the whole item, while images pass only their path.
            selectionHolder.loadImage(data, holder.previewImage);
        } else if (item instanceof ImageItem) {
            holder.playIcon.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            selectionHolder.loadImage(item.getPath(), holder.previewImage);
        }
        // The name is written only when the device setting allows it; the fragment's
        // calcItemHeight adds room for the name under the same condition.
        if (DeviceUtil.isShowNameText()) {
            holder.nameText.setText(item.getName());
        }
        // A fresh ItemTag on every bind ties the recycled view to the current item's id. The click
        // handler looks items up by this id rather than by position, so the lookup still works
        // after re-sorting.
        ItemTag position = new ItemTag();
        position.id = item.getId();
        holder.setPosition(position);
    }
    // 节省内存缓存的视图
    public static class ViewHolder {
        /**
         * Id of the bound item, read back by the fragment's click handler through the view's tag.
         */
        public ItemTag position;
        public ImageView previewImage;
        public ImageView playIcon;
        public TextView timeText;
        public TextView nameText;

        public void setPosition(ItemTag position) {
            this.position = position;
        }
    }

    /**
     * Stores the reference, not a copy. The fragment sorts and removes items on this same list,
     * then calls notifyDataSetChanged.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }
}
