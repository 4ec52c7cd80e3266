package main.com.mapzone_utils_camera.photo.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvetec_utils_camera.R;

/**
 * The photo browser's sort menu, under its sort button: grouped by date or by the layer's key
 * fields, or sorted by time or name. An album has no key fields, so it has no custom grouping.
 */
public class SortPopupMenu {

    public interface SortSelectListener {
        void onSortSelected(int id);
    }

    private static final int[] OPTIONS = {R.id.ll_show_photo_group, R.id.ll_show_photo_group_custom,
            R.id.above_for_time, R.id.behind_for_time, R.id.above_for_name, R.id.behind_for_name};

    private final SortSelectListener listener;
    private boolean albumMode;

    public SortPopupMenu(SortSelectListener listener) {
        this.listener = listener;
    }

    public void setAlbumMode(boolean albumMode) {
        this.albumMode = albumMode;
    }

    public void show(Activity activity) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_sort_photo, null);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        content.findViewById(R.id.ll_show_photo_group_custom).setVisibility(albumMode ? View.GONE : View.VISIBLE);
        for (int id : OPTIONS) {
            content.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    listener.onSortSelected(v.getId());
                }
            });
        }
        popup.showAsDropDown(activity.findViewById(R.id.im_sort_camera_photo));
    }
}
