/*
 * Grid screen that shows the media loaded by the host MPhotoGridActivity, sorted by time or name,
 * and opens the video player when a tile is tapped. createView builds the grid and adapter, then
 * asks the activity to load items. The load callback numbers the items 0..n-1 as ids and passes
 * them to refreshList, which sorts the shared list in place and notifies the adapter. A tap maps
 * the view's id back to an item and records its index. A file missing from disk is downloaded
 * first, and the player opens on success.
 */
package main.com.mapzone_utils_camera.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.SafeClickListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import main.com.mapzone_utils_camera.adapter.MediaAdapter.ItemTag;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.download.DeviceUtil;
import main.com.mapzone_utils_camera.download.ImageDownloader;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;

/**
 * 显示网格格式视图
 */
public class PhotoGridFragment extends BaseMediaFragment {
    /**
     * Must be set before createView, because initViews reads it once for both the column count and
     * the tile height.
     */
    private int columnCount;
    private PhotoGridAdapter adapter;
    private PhotoDataSource selectionHolder;
    private Collator collator;
    /**
     * 0 means newest first, 1 oldest first (the default), 2 name ascending and 3 name descending;
     * any other value falls back to oldest first.
     */
    private int sortMode = 1;
    private ArrayList<MediaItem> items;
    /**
     * Index in items of the last tapped item. findItemById sets it as a side effect, and it is
     * passed to the player as the start index.
     */
    public int selectedIndex = 0;

    private int calcItemHeight(int columns) {
        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Tile height is one column's share of the screen width, plus 42dp when names are shown.
        // For example, 1080 px wide with 3 columns and density 3 gives 360 + 126 = 486 px.
        return (int) Math.round(screenWidth * 1. / columns)
                + (!DeviceUtil.isShowNameText() ? 0 : (int) (42 * getResources().getDisplayMetrics().density));
    }

    @Override
    public void updateItems(List<ItemTag> dataList) {

    }

    /**
     * Linear search by id that also writes selectedIndex, so it must run before openVideoPlayer
     * reads that index; it returns null when no item has the id.
     */
    private MediaItem findItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item.getId() == id) {
                selectedIndex = i;
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a new comparator for the given mode. The time modes map the long difference to -1, 0
     * or 1 instead of casting it to int, which could overflow.
     */
    private Comparator<MediaItem> createComparator(int sortMode) {
        Comparator<MediaItem> comparator = null;
        switch (sortMode) {
            case 0:
                comparator = new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        // The difference is o2 minus o1, so later times sort first.
                        long l = (o2.getTime() - o1.getTime());
                        return l > 0 ? 1 : l < 0 ? -1 : 0;
                    }
                };
                break;
            case 1:
                comparator = new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        long l = (o1.getTime() - o2.getTime());
                        return l > 0 ? 1 : l < 0 ? -1 : 0;
                    }
                };
                break;
            case 2:
                comparator = new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        // Uses the Chinese-locale collator from initViews, so the name modes need
                        // the view to have been created.
                        return collator.compare(o1.getName(), o2.getName());
                    }
                };
                break;
            case 3:
                comparator = new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        return collator.compare(o2.getName(), o1.getName());
                    }
                };
                break;
            default:
                comparator = new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        long l = (o1.getTime() - o2.getTime());
                        return l > 0 ? 1 : l < 0 ? -1 : 0;
                    }
                };
                break;
        }
        return comparator;
    }

    @Override
    public void removeItem(int id) {
        // Stops at the first match, so at most one item is removed. An unknown id leaves the list
        // unchanged, but it is still re-sorted and redrawn.
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item.getId() == id) {
                items.remove(i);
                break;
            }
        }
        refreshList(items);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }


    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        // Re-sorts at once only when both the adapter and the data exist; otherwise the mode is
        // only stored and takes effect on the first load.
        if (adapter != null && items != null) {
            refreshList(items);
        }
    }

    @Override
    public void onStartBody() {
        // Resets the shared data source on every start and then asks for a garbage collection.
        selectionHolder.reset();
        System.gc();
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            Context context = view.getContext();
            // The tag is the adapter's ViewHolder, and its position field carries the item id, not
            // a list index.
            PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) view.getTag();
            MediaItem item = findItemById(holder.position.id);
            if (item == null) {
                Toast.makeText(view.getContext(), "没有获取到附件信息", Toast.LENGTH_LONG).show();
            } else {
                // A file already on disk opens the player at once; otherwise the file is
                // downloaded and changeListener opens the player if the download succeeds.
                if (isFileExists(item.getPath())) {
                    openVideoPlayer(items, selectedIndex);
                } else {
                    ImageDownloader.downloadMedia(context, item, changeListener);
                }
            }

        }
    };
    private ImageDownloader.MediaDownloadListener changeListener = new ImageDownloader.MediaDownloadListener() {
        @Override
        public void onSuccess(MediaItem item) {
            // Redraws so the tile reflects the downloaded file, then opens the player at the
            // selectedIndex recorded by the tap.
            adapter.notifyDataSetChanged();
            openVideoPlayer(items, selectedIndex);
        }
    };

    @Override
    public void deleteItems(ArrayList<Integer> idList) {
        // A null list is ignored. Each id removes at most its first match, ids that are not found
        // are skipped, and one refresh follows all the removals.
        if (idList == null) return;
        for (Integer id : idList) {
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                if (item.getId() == id) {
                    items.remove(i);
                    break;
                }
            }
        }
        refreshList(items);
    }

    private void initViews(View root) {
        // Collator for the Chinese locale, used by name sort modes 2 and 3.
        collator = Collator.getInstance(Locale.CHINA);
        // The host must be an MPhotoGridActivity; with any other host this cast throws.
        MPhotoGridActivity activity = (MPhotoGridActivity) getActivity();
        selectionHolder = activity.getPhotoManager();
        GridView gridView = root.findViewById(R.id.gv_show_photo_fragment);
        gridView.setNumColumns(columnCount);
        // The tile height is computed once, from the column count at the time the view is created.
        adapter = new PhotoGridAdapter(getContext(), selectionHolder, calcItemHeight(columnCount));
        adapter.setClickListener(clickListener);
        gridView.setAdapter(adapter);
        activity.openPhotoEditor(new PhotoFileLoader.PhotoLoadListener() {
            @Override
            public void onPhotosLoaded(ArrayList<MediaItem> items) {
                // Each load replaces the whole list rather than merging into it.
                PhotoGridFragment.this.items = items;
                int i = 0;
                // Ids are assigned 0..n-1 in load order, before sorting. They stay fixed through
                // later sorts and removals and serve as the key for clicks and deletions.
                for (MediaItem item : items) {
                    item.setId(i++);
                }
                refreshList(items);
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout_grid_show_photo, container, false);
        initViews(root);
        return root;
    }

    private void refreshList(ArrayList<MediaItem> items) {
        // Sorts the list in place and hands the same reference to the adapter, so the fragment and
        // the adapter share one list.
        PhotoGridAdapter adapter = this.adapter;
        adapter.setItems(sortList(items));
        adapter.notifyDataSetChanged();
    }

    private ArrayList<MediaItem> sortList(ArrayList<MediaItem> items) {
        // Collections.sort is stable, so items with equal times or names keep their current order.
        Collections.sort(items, createComparator(sortMode));
        return items;
    }
}
