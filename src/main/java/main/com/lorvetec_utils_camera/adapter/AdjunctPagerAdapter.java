package main.com.mapzone_utils_camera.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.wiget.MediaPreviewView;

/**
 * The attachment viewer's pages: one MediaPreviewView an item (picture, video or audio).
 */
public class AdjunctPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final ArrayList<MediaItem> items;
    private final SparseArray<MediaPreviewView> pages = new SparseArray<>();

    public AdjunctPagerAdapter(Activity activity, ArrayList<MediaItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /** The page of the item at this place, while the pager holds it. */
    public MediaPreviewView getPageHolder(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaPreviewView page = new MediaPreviewView(activity);
        page.setData(items.get(position));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        MediaPreviewView page = (MediaPreviewView) object;
        page.stopPlayback();
        page.recycleCover();
        container.removeView(page);
        if (pages.get(position) == page) {
            pages.remove(position);
        }
    }
}
