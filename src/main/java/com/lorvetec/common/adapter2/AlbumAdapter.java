/*
 * Shows a grid of media items followed by one extra add-button slot, so the adapter reports one
 * more row than the list holds. getItemViewType marks the slot at index items.size() as type 0,
 * onCreateViewHolder builds an AddButtonHolder for it, and onBindViewHolder sends each holder to
 * bindAddButton or bindImage. Both bind paths read the shared showDelete flag and imageHeight.
 * Both report taps through one OnAlbumActionListener, using positions captured at bind time. The
 * items list is held by reference, so changes to it show only after the caller notifies the
 * adapter.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.util.DensityUtils;
import main.com.mapzone_utils_camera.photo.loader.ImageLoader;

import java.util.ArrayList;

/**
 * 相册RecyclerView的适配器
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 列表中的项目
     */
    private ArrayList<MediaItem> items;

    /**
     * 当前上下文内容
     */
    private Context context;

    /**
     * 是否显示删除按钮
     */
    private boolean showDelete = true;

    /**
     * 照片高度
     */
    private int imageHeight = 0;

    /**
     * 侦听器
     */
    private OnAlbumActionListener listener;

    /**
     * 视图生成器
     */
    private LayoutInflater inflater;

    /**
     * 构造一个相册适配器
     */
    public AlbumAdapter(Context context, boolean showDelete,
                        ArrayList<MediaItem> items, int imageHeight) {
        this.context = context;
        this.showDelete = showDelete;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        // The stored height is the passed height minus 20dp, e.g. 200px at density 2.0 becomes 200
        // − 40 = 160px; both the add button and the images use it.
        this.imageHeight = imageHeight - DensityUtils.dpToPx(context, 20f);
    }

    /**
     * With 3 items, positions 0–2 are type 1 images and position 3 is type 0, the add button.
     */
    @Override
    public int getItemViewType(int position) {
        // 最后一项为添加按钮
        return position == items.size() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // The +1 is the add-button slot, so an empty list still shows that one slot.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // Stays null for any type other than 0 or 1; getItemViewType only produces those two.
        RecyclerView.ViewHolder result = null;
        switch (viewType) {
            case 0:
                View addButtonItem = inflater.inflate(
                        R.layout.item_album_add_butt, parent, false);
                result = new AddButtonHolder(addButtonItem);
                break;
            case 1:
                View imageItem = inflater.inflate(
                        R.layout.item_album_image, parent, false);
                result = new AlbumImageHolder(imageItem);
                break;

        }
        return result;
    }

    /**
     * 绑定添加按钮
     */
    private void bindAddButton(AddButtonHolder holder, final int position) {
        // The add button follows showDelete as well: when it is false the button is hidden with
        // GONE and no click listener is set here.
        if (showDelete) {
            holder.addButton.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.addButton.getLayoutParams();
            params.height = imageHeight;
            holder.addButton.setLayoutParams(params);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the add slot's own position, which equals items.size() at bind
                        // time, through the same onItemClick that image taps use, so a position
                        // equal to the item count means the add slot.
                        listener.onItemClick(position);
                    }
                }
            });
        } else {
            holder.addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, which matches the view type chosen in onCreateViewHolder.
        if (holder instanceof AddButtonHolder) {
            bindAddButton((AddButtonHolder) holder, position);
        } else {
            bindImage(position, (AlbumImageHolder) holder);
        }
    }

    /**
     * Only stores the flag; rows already bound keep their delete and add-button state until the
     * caller triggers a rebind.
     */
    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    /**
     * 绑定图片
     */
    private void bindImage(final int position, AlbumImageHolder holder) {
        if (showDelete) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }

        // Position is always below items.size() here, because the add slot gets the other holder
        // type.
        MediaItem item = items.get(position);
        // Items with no source path stop here with the image and click listeners cleared. Their
        // height is not set.
        if (TextUtils.isEmpty(item.getSourcePath())) {
            holder.imageView.setImageDrawable(null);
            holder.imageView.setOnClickListener(null);
            holder.deleteView.setOnClickListener(null);
            return;
        }

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.height = imageHeight;
        holder.imageView.setLayoutParams(params);
        // Order of choice: a ready thumbnail bitmap wins, then file type 2 loads a video frame
        // through ImageLoader, type 3 shows a fixed audio icon, and any other type loads the
        // source path as an image.
        if (item.getThumbnail() != null) {
            holder.imageView.setImageBitmap(item.getThumbnail());
        } else if (item.getFileType() == 2) {
            ImageLoader.getInstance(context).loadVideoThumbnail(
                    item.getSourcePath(), holder.imageView);
        } else if (item.getFileType() == 3) {
            // The audio icon is made square by setting its width to the same imageHeight used for
            // the height.
            holder.imageView.getLayoutParams().width = imageHeight;
            holder.imageView.setLayoutParams(params);
            holder.imageView.setImageResource(R.drawable.ic_audio_plan);
        } else {
            ImageLoader.getInstance(context).loadImage(item.getSourcePath(), holder.imageView);
        }
        // 绑定侦听器
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is the value captured at bind, so if items shift without a
                    // rebind, taps report the old index.
                    listener.onItemClick(position);
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Delete only reports the captured index; the adapter removes nothing itself,
                    // so the listener has to change items and notify.
                    listener.onDeleteClick(position);
                }
            }
        });
    }

    /**
     * 设置动作侦听器
     */
    public void setOnAlbumActionListener(OnAlbumActionListener listener) {
        this.listener = listener;
    }

    /**
     * 当前图片的ViewHolder
     */
    public class AlbumImageHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        private ImageView deleteView;

        public AlbumImageHolder(View view) {
            super(view);
            // Both views are looked up once per holder and reused on every bind.
            this.imageView = (ImageView) view.findViewById(R.id.album_item_image_view);
            this.deleteView = (ImageView) view.findViewById(R.id.album_item_image_delete);
        }

    }

    /**
     * 添加按钮的ViewHolder
     */
    public class AddButtonHolder extends RecyclerView.ViewHolder {

        private ImageButton addButton;

        public AddButtonHolder(View view) {
            super(view);
            this.addButton = (ImageButton) view.findViewById(R.id.album_add_button);
        }

    }

    /**
     * 相册动作监听器
     */
    public interface OnAlbumActionListener {

        /**
         * 当删除按钮被按下
         */
        public void onDeleteClick(int position);

        /**
         * 当项目被按下
         */
        public void onItemClick(int position);

    }

}
