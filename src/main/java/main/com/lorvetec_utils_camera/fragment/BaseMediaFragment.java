/*
 * Abstract base for the fragments that show a media list. Subclasses decide how items are updated,
 * deleted by a list of ids and removed one by one. The base gives them a shared way to open the
 * video player and a check for whether a media file is already on disk, which the click handlers
 * use to choose between playing and downloading.
 */
package main.com.mapzone_utils_camera.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.calvira.dradavo.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.MediaAdapter.ItemTag;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;

public abstract class BaseMediaFragment extends BaseFragment {
    /**
     * 更新项目
     */
    public abstract void updateItems(List<ItemTag> dataList);

    /**
     * 删除项目
     * @param idList 需要删除的照片id列表
     */
    public abstract void deleteItems(ArrayList<Integer> idList);

    public abstract void removeItem(int id);

    /**
     * Passes the whole list and the start index, so the player can move through every item from
     * the tapped one. The ArrayList goes through the Serializable extra, so every MediaItem in it
     * must be serializable when the intent is built.
     */
    public void openVideoPlayer(ArrayList<MediaItem> adjuncts, int showIndex) {
        Intent i = new Intent(getActivity(), VideoPlayActivity.class);
        i.putExtra("adjunct_list", adjuncts);
        i.putExtra("show_index", showIndex);
        startActivity(i);
    }

    public boolean isFileExists(String path) {
        // A null or empty path counts as absent, so the callers take the download branch and never
        // build a File from an empty path.
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        return f.exists();
    }
}
