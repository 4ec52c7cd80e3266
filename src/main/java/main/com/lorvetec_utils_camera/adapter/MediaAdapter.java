/*
 * Shows the groups as RecyclerView rows, each a title with the group key and item count above a
 * GridLayout of square thumbnails. Items can be removed by their place in the flattened list
 * (updateItems) or by id; both paths drop any group left empty, which shifts the rows after it.
 * Thumbnails are loaded through PhotoDataSource, by item for audio/video and by path for
 * everything else. Clicks on thumbnails go to the one shared SafeClickListener, which reads the
 * ItemTag to learn what was tapped.
 */
package main.com.mapzone_utils_camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.download.DeviceUtil;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;
import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.model.MediaItem;

/**
 * The grouped attachment list: one row a group, its name and count over a grid of thumbnails.
 * Each thumbnail's tag is an ItemTag whose index is the item's place in the groups laid end to
 * end (the order the loader left the browser's list in).
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.GroupHolder> {

    /** What a tapped thumbnail tells: its place in the list and its item's id. */
    public static class ItemTag {
        /**
         * Both position and index are set to the same place in the flattened list when the row is
         * bound.
         */
        public int position;
        public int id;
        public int index;
    }

    private final Context context;
    private final PhotoDataSource thumbnails;
    /**
     * Never null: the constructor, setItems and release all replace null with an empty list.
     */
    private List<ArrayList<MediaItem>> groups;
    private SafeClickListener clickListener;

    public MediaAdapter(Context context, List<ArrayList<MediaItem>> groups, PhotoDataSource thumbnails) {
        this.context = context;
        this.thumbnails = thumbnails;
        this.groups = groups == null ? new ArrayList<ArrayList<MediaItem>>() : groups;
    }

    public void setClickListener(SafeClickListener listener) {
        clickListener = listener;
    }

    public void setItems(List<ArrayList<MediaItem>> groups) {
        this.groups = groups == null ? new ArrayList<ArrayList<MediaItem>>() : groups;
        notifyDataSetChanged();
    }

    /** Removes the items at the given places of the list (ascending, as they were before). */
    public void updateItems(List<ItemTag> tags) {
        int removed = 0;
        for (ItemTag tag : tags) {
            removeAt(tag.position - removed);
            removed++;
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first item with the id is removed; when no item matches, nothing changes and no
     * refresh is sent.
     */
    public void removeById(int id) {
        for (ArrayList<MediaItem> group : groups) {
            for (int i = 0; i < group.size(); i++) {
                if (group.get(i).getId() == id) {
                    group.remove(i);
                    dropEmptyGroups();
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Empties the list without notifying the RecyclerView.
     */
    public void release() {
        groups = new ArrayList<ArrayList<MediaItem>>();
    }

    /**
     * Walks the groups, taking each group's size off the flat index until it falls inside one;
     * with sizes 3 and 4, index 5 becomes 2 in the second group. An index past the end removes
     * nothing.
     */
    private void removeAt(int index) {
        for (ArrayList<MediaItem> group : groups) {
            if (index < group.size()) {
                group.remove(index);
                dropEmptyGroups();
                return;
            }
            index -= group.size();
        }
    }

    private void dropEmptyGroups() {
        // Goes backwards so that removing a group doesn't skip the one after it.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (groups.get(i).isEmpty()) {
                groups.remove(i);
            }
        }
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GroupHolder(row);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        ArrayList<MediaItem> group = groups.get(position);
        // The flat place of this row's first thumbnail is the sum of the earlier groups' sizes;
        // with sizes 3 and 4, the second row starts at 3.
        int start = 0;
        for (int i = 0; i < position; i++) {
            start += groups.get(i).size();
        }
        // The first item's group key names the row; an empty group or a null key gives a title
        // such as " (3)".
        String name = group.isEmpty() || group.get(0).getGroupKey() == null ? "" : group.get(0).getGroupKey();
        holder.title.setText(name + " (" + group.size() + ")");
        // DeviceUtil starts at -1, so 4 columns are used until a positive count is set; each cell
        // is the screen width divided by that, e.g. 1080 / 4 = 270 pixels square.
        int columns = DeviceUtil.getColumnCount() > 0 ? DeviceUtil.getColumnCount() : 4;
        int size = context.getResources().getDisplayMetrics().widthPixels / columns;
        // The holder may be reused for another group, so the old thumbnails are cleared first.
        holder.grid.removeAllViews();
        holder.grid.setColumnCount(columns);
        for (int i = 0; i < group.size(); i++) {
            MediaItem item = group.get(i);
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackgroundColor(Color.LTGRAY);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            thumbnail.setLayoutParams(params);
            ItemTag tag = new ItemTag();
            tag.position = start + i;
            tag.index = start + i;
            tag.id = item.getId();
            thumbnail.setTag(tag);
            // The listener in place when the row is bound is used; one set later applies only to
            // rows bound after that.
            thumbnail.setOnClickListener(clickListener);
            holder.grid.addView(thumbnail);
            if (item instanceof AudioVideoItem) {
                thumbnails.loadImage((AudioVideoItem) item, thumbnail);
            } else {
                thumbnails.loadImage(item.getPath(), thumbnail);
            }
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Builds its row in code, the title above the grid; the title padding is in raw pixels.
     */
    public static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final GridLayout grid;

        GroupHolder(LinearLayout row) {
            super(row);
            title = new TextView(row.getContext());
            title.setPadding(16, 16, 16, 8);
            grid = new GridLayout(row.getContext());
            row.addView(title);
            row.addView(grid);
        }
    }
}
