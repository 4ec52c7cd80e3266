/*
 * Shows photo thumbnails followed by one add slot at index photos.size(). Thumbnails load
 * asynchronously from each BitmapProvider and are cached by source key; a finished load posts a
 * full refresh so the row rebinds from the cache. Taps are routed by the position stored in each
 * row's tag to either onAddClick or onPhotoClick.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.BitmapProvider;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 照片按钮列表的适配器
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoGridHolder> {

    /**
     * 当前上下文内容
     */
    private Context context;

    /**
     * 列表内容
     */
    private List<BitmapProvider> photos;

    /**
     * 当前选中的照片
     */
    private BitmapProvider selectedPhoto;

    /**
     * 照片键与缩略图的缓存
     */
    private HashMap<String, Bitmap> bitmapCache;

    /**
     * 适配器侦听器
     */
    private OnPhotoGridActionListener actionListener;

    /**
     * 构造一个照片适配器
     */
    public PhotoGridAdapter(Context context) {
        this.context = context;
        this.photos = new ArrayList<>();
        this.bitmapCache = new HashMap<>();
    }

    /**
     * 设置侦听器
     */
    public void setActionListener(OnPhotoGridActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * 设置要显示的内容
     */
    public void setPhotos(List<BitmapProvider> photos) {
        this.photos = photos;
        // Replacing the list clears the selected photo but does not notify; the cache is kept, so
        // photos with known keys show at once.
        this.selectedPhoto = null;
    }

    @Override
    public PhotoGridHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(context).inflate(
                R.layout.item_take_photo_grid_layout, parent, false);
        // One shared listener serves every row; it tells rows apart by the tag set in
        // onBindViewHolder.
        cell.setOnClickListener(clickListener);
        return new PhotoGridHolder(cell);
    }

    @Override
    public void onBindViewHolder(PhotoGridHolder holder, int position) {
        // Only the last position, photos.size(), is the add slot. It uses FIT_XY while photos use
        // CENTER_CROP, so the scale type is set on both paths for recycled views.
        if (position == photos.size()) {
            // 最后一个位置显示添加按钮
            holder.thumbnail.setImageResource(R.drawable.ic_add_picture_adjunct_cell_view);
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapProvider provider = photos.get(position);
            loadThumbnail(holder, provider);
        }
        holder.itemView.setTag(position);
    }

    /**
     * 加载照片的缩略图
     */
    public void loadThumbnail(
            final PhotoGridHolder holder, final BitmapProvider photo) {
        // A cache hit shows the bitmap at once. A miss requests a thumbnail sized to the image
        // view's measured width and height and leaves the current image until the load ends.
        Bitmap bitmap = bitmapCache.get(photo.getSourceKey());
        if (bitmap != null) {
            // 已缓存时直接显示
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            int width = holder.thumbnail.getMeasuredWidth();
            int height = holder.thumbnail.getMeasuredHeight();
            Point size = new Point(width, height);
            photo.loadThumbnail(size, new TaskCallback<Bitmap>() {
                @Override
                protected void process(int state, String error, Bitmap data) throws Exception {
                    // Only state 0 stores the result; other states leave the cache unchanged, so
                    // the next bind tries again.
                    if (state == 0) {
                        // 缓存缩略图后刷新列表
                        bitmapCache.put(photo.getSourceKey(), data);
                        // post queues the refresh on the view's UI thread, where
                        // notifyDataSetChanged has to run; the rebind then finds the bitmap in the
                        // cache.
                        holder.thumbnail.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the add slot, so an empty list shows only the add button.
        return photos.size() + 1;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            // No index is passed to the listener; only the add slot and a photo are told apart.
            if (index == photos.size()) {
                actionListener.onAddClick();
            } else {
                actionListener.onPhotoClick();
            }
        }
    };

    static class PhotoGridHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;

        public PhotoGridHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.im_thumbnail_picture_photo_grid_layout);
        }

    }

    /**
     * 照片事件的侦听器
     */
    public interface OnPhotoGridActionListener {

        /**
         * 当添加照片被点击
         */
        public void onAddClick();

        /**
         * 当照片被点击
         */
        public void onPhotoClick();

    }

}
