/*
 * Builds one MediaPreviewView page for each entry of the list handed to a ViewPager. Entries that
 * are already MediaItems are shown as they are; any other entry is taken as an AdjunctItem row and
 * turned into a MediaItem first. Each page is kept in a SparseArray under its position from
 * instantiateItem until destroyItem, so getPageHolder returns null for positions the pager has
 * already released. Releasing a page stops its playback and recycles its cover before the view
 * leaves the container.
 */
package main.com.mapzone_utils_camera.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.model.ImageItem;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.video.activity.VideoPlayPWActivity;
import main.com.mapzone_utils_camera.wiget.MediaPreviewView;
import main.java.com.mz_map_adjunct.AdjunctItem;

/**
 * The attachment viewers' pages: one MediaPreviewView an item (picture, video or audio), of the
 * browsers' items or of the attachment rows, whose file lies where the viewer of rows says.
 */
public class AdjunctPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final ArrayList<?> items;
    /**
     * Holds only the pages currently instantiated, keyed by adapter position.
     */
    private final SparseArray<MediaPreviewView> pages = new SparseArray<>();

    public AdjunctPagerAdapter(Activity activity, ArrayList<?> items) {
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
        // The page view itself is the key object that instantiateItem returns, so identity is the
        // whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaPreviewView page = new MediaPreviewView(activity);
        Object item = items.get(position);
        // An entry that is neither a MediaItem nor an AdjunctItem fails here with a
        // ClassCastException.
        page.setData(item instanceof MediaItem ? (MediaItem) item : fromRow((AdjunctItem) item));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pages.put(position, page);
        return page;
    }

    private MediaItem fromRow(AdjunctItem row) {
        // Media type 1 gives a picture item; every other value gives an audio/video item.
        MediaItem item = row.getMediaType() == 1 ? new ImageItem() : new AudioVideoItem();
        item.setName(row.getFileName());
        // Rows need the activity to be a VideoPlayPWActivity, which gives the row's folder; the
        // path is that folder, "/", then the file name.
        item.setPath(((VideoPlayPWActivity) activity).getAdjunctPath(row) + "/" + row.getFileName());
        item.setLongitude(row.getLongitude());
        item.setLatitude(row.getLatitude());
        item.setAuthor(row.getCreator());
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        MediaPreviewView page = (MediaPreviewView) object;
        page.stopPlayback();
        page.recycleCover();
        container.removeView(page);
        // Removes the entry only if it still holds this page, so a newer page made for the same
        // position before the old one was destroyed is kept.
        if (pages.get(position) == page) {
            pages.remove(position);
        }
    }
}
