/*
 * List screen that shows the host activity's media, grouped by MediaAdapter, in a vertical
 * RecyclerView, and opens the video player when a row is tapped. initViews wires up the adapter,
 * then asks MPhotoGridActivity to load items. The load callback keeps the flat list, numbers the
 * items 0..n-1 and gives the adapter the grouped form from PhotoFileLoader.groupPhotos. A tap
 * reads an ItemTag whose index points into the flat list. A file missing from disk is downloaded
 * before the player opens.
 */
package main.com.mapzone_utils_camera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.MediaAdapter;
import main.com.mapzone_utils_camera.adapter.MediaAdapter.ItemTag;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.download.ImageDownloader;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;

public class PhotoListFragment extends BaseMediaFragment {

    private RecyclerView recyclerView;
    private MediaAdapter adapter;
    private PhotoDataSource selectionHolder;
    /**
     * Flat list from the last load. The tapped ItemTag's index is used as a position in it, and it
     * is the list handed to the player.
     */
    public ArrayList<MediaItem> items;
    /**
     * Index of the last tapped item, read again when a download finishes.
     */
    private int selectedPosition;

    @Override
    public void removeItem(int id) {
        // Removal is delegated to the adapter by id.
        adapter.removeById(id);
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            Context context = view.getContext();
            ItemTag holder = (ItemTag) view.getTag();
            // The index is stored before the lookup so that changeListener can reuse it once the
            // download completes.
            PhotoListFragment.this.selectedPosition = holder.index;
            MediaItem item = PhotoListFragment.this.items.get(selectedPosition);
            // A file already on disk opens the player at once; otherwise changeListener opens it
            // after a successful download.
            if (isFileExists(item.getPath())) {
                openVideoPlayer(PhotoListFragment.this.items, selectedPosition);
            } else {
                ImageDownloader.downloadMedia(context, item, changeListener);
            }
        }
    };
    private ImageDownloader.MediaDownloadListener changeListener = new ImageDownloader.MediaDownloadListener() {
        @Override
        public void onSuccess(MediaItem item) {
            openVideoPlayer(items,selectedPosition);
        }
    };
    /**
     * Read only inside the load callback when grouping, so it must be set before the items load.
     */
    private boolean showAll = false;

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public void onStartBody() {
        selectionHolder.reset();
        System.gc();
    }

    @Override
    public void onDestroyViewBody() throws Exception {
        super.onDestroyViewBody();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews(View root) {
        MPhotoGridActivity activity = (MPhotoGridActivity) getActivity();
        selectionHolder = activity.getPhotoManager();
        recyclerView = (RecyclerView) root.findViewById(R.id.photo_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Created with no data; the grouped items arrive through setItems once the activity's load
        // callback fires.
        adapter = new MediaAdapter(getContext(), null, selectionHolder);
        adapter.setClickListener(clickListener);
        recyclerView.setAdapter(adapter);
        activity.openPhotoEditor(new PhotoFileLoader.PhotoLoadListener() {
            @Override
            public void onPhotosLoaded(ArrayList<MediaItem> loadedItems) {
                items = loadedItems;
                // Ids are numbered 0..n-1 in load order, before the items are grouped.
                int x = 0;
                for (MediaItem item : loadedItems) {
                    item.setId(x);
                    x++;
                }
                // The adapter receives the grouped form, while items keeps the flat list used for
                // taps and the player.
                adapter.setItems(PhotoFileLoader.groupPhotos(loadedItems, showAll));
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout_group_show_photo, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void updateItems(List<ItemTag> dataList) {
        // Passed straight to the adapter.
        adapter.updateItems(dataList);
    }

    @Override
    public void deleteItems(ArrayList<Integer> idList) {

    }

}
