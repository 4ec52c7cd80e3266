/*
 * Feeds a grid of event pictures, optionally followed by one extra camera cell. Each getView call
 * inflates a fresh view rather than reusing convertView. Picture cells get a holder that loads the
 * image through the shared ImageLoader. The cell at index pictures.size() uses the camera layout
 * when the camera item is enabled.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhEventPicture;

import java.util.List;

import main.com.mapzone_utils_camera.photo.loader.ImageLoader;

public class PictureGridAdapter extends BaseAdapter {
    List<XhEventPicture> pictures;
    LayoutInflater inflater;
    boolean hasCameraItem;
    /**
     * Either 0 or 1, and added to the picture count so the camera cell is counted; for example, 3
     * pictures with the camera item give 4 cells.
     */
    int cameraOffset = 0;
    private Context context;

    public class PictureViewHolder {
        ImageView imageView;

        public PictureViewHolder(View itemView) {
            imageView = (ImageView) itemView.findViewById(R.id.xh_event_camera_pic);
        }

        private void bindPicture(XhEventPicture picture) {
            String fullPath = picture.getXh_event_picture_name();

            // Pictures of type 2 are loaded as thumbnails; any other type loads the full image
            // from the stored path.
            if (picture.getXh_event_picture_type() == 2) {
                ImageLoader.getInstance(context).loadThumbnail(fullPath, imageView);
            } else {
                ImageLoader.getInstance(context).loadImage(fullPath, imageView);
            }
        }
    }

    public PictureGridAdapter(Context context, List<XhEventPicture> pictures, String eventName, boolean hasCameraItem) {
        if (hasCameraItem) {
            cameraOffset = 1;
        }
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.pictures = pictures;
        this.hasCameraItem = hasCameraItem;
    }

    @Override
    public int getCount() {
        return pictures.size() + cameraOffset;
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position + cameraOffset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // The camera cell sits after the last picture, so position equals the list size only for
        // that extra cell.
        if (position == pictures.size() && hasCameraItem) {
            view = inflater.inflate(R.layout.xh_event_camera_pic_gridview_item_camera, null);
        } else {
            view = inflater.inflate(R.layout.xh_event_camera_pic_gridview_item, null);
            view.setTag(new PictureViewHolder(view));
            PictureViewHolder itemViewHolder = (PictureViewHolder) view.getTag();
            itemViewHolder.bindPicture(pictures.get(position));
        }
        return view;
    }
}
