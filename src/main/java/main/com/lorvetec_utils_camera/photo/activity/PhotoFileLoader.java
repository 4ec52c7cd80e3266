/*
 * Gathers media items for a record or a folder and groups them for a photo grid. queryPhotos first
 * turns attachment rows that match a table id and GUID into items whose files are looked up in the
 * given folder. It then adds media files found by scanning that folder that the list does not
 * already contain. loadPhotosAsync runs queryPhotos in a LoadingTask and hands the list to a
 * listener. File scanning sorts files by extension using static lists that are built lazily.
 * groupPhotos then splits a list either by a key from MPhotoGridActivity.groupKeyProvider or by
 * calendar day, newest first, and writes each item's group name.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorvetec_utils_camera.R;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.DataManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import main.com.mapzone_utils_camera.model.AudioVideoItem;
import main.com.mapzone_utils_camera.model.ImageItem;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.download.FileExtensionUtils;
import main.com.mapzone_utils_camera.download.ImageUtils;
import main.com.mapzone_utils_camera.image.grid.GridSettings;
import main.com.mapzone_utils_camera.gallery.loader.PhotoDataSource;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhotoFileLoader {
    /**
     * Called only with a non-null result from queryPhotos.
     */
    public interface PhotoLoadListener {
        void onPhotosLoaded(ArrayList<MediaItem> photos);
    }

    /**
     * This is a static flag shared by every scan. When false, subdirectories are not descended
     * into.
     */
    public static boolean scanSubDirectories = true;

    /**
     * These lists are null until initExtensions runs, which createPhotoFromFile does on first use.
     */
    private static ArrayList<String> imageExtensions;
    private static ArrayList<String> videoExtensions;
    private static ArrayList<String> audioExtensions;

    /**
     * The sign of the long difference is returned rather than a cast, so large gaps are not
     * truncated to int. For example, lhs 1000 and rhs 2000 give diff 1000, which returns 1, so the
     * newer rhs sorts first.
     */
    private static Comparator<MediaItem> byDateDescending = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            long diff = rhs.getTime() - lhs.getTime();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Matching is exact against these lowercase entries, so for example ".jpeg" or ".mp3" files
     * are not recognised.
     */
    public static void initExtensions() {
        videoExtensions = new ArrayList<String>();
        videoExtensions.add(".mp4");

        imageExtensions = new ArrayList<String>();
        imageExtensions.add(".jpg");
        imageExtensions.add(".png");
        imageExtensions.add(".webp");

        audioExtensions = new ArrayList<String>();
        audioExtensions.add(".wav");
    }

    /**
     * Builds the grid data source with a column width derived from the screen, sets mode 2 and the
     * empty image, and attaches it to the activity's fragment manager.
     */
    public static PhotoDataSource createGridDialog(FragmentActivity activity, int maxColumns) {

        GridSettings.GridConfig config = new GridSettings.GridConfig();
        config.setSizePercent(0.25f);
        int columnWidth = computeColumnWidth(activity, maxColumns);
        PhotoDataSource dialog = new PhotoDataSource(activity, columnWidth);
        dialog.setEmptyImage(R.mipmap.image_grid_empty);
        dialog.mode = 2;
        FragmentManager fm = activity.getSupportFragmentManager();
        dialog.attach(fm, config);
        return dialog;
    }

    /**
     * 扫描指定路径下的媒体文件，路径可以是单个文件或目录
     *
     * @param scanPath 文件或目录路径
     * @return 识别出的媒体文件列表
     */
    private static ArrayList<MediaItem> scanPath(String scanPath) {
        File file = new File(scanPath);
        ArrayList<MediaItem> loadedphotos = new ArrayList<MediaItem>();
        // A missing or unreadable path gives an empty list, never null, so callers can iterate
        // without a check.
        if (!file.exists() || !file.canRead()) {
            return loadedphotos;
        }
        // 扫描文件
        if (file.isFile()) {
            MediaItem mediaItem = createPhotoFromFile(file);
            if (mediaItem != null) {
                loadedphotos.add(mediaItem);
            }
        } else if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be listed, which is treated as
            // empty.
            File[] files = file.listFiles();
            if (files == null) {
                return loadedphotos;
            }
            for (int i = 0; i < files.length; i++) {
                // When scanSubDirectories is false, directories fall through to
                // createPhotoFromFile and are dropped unless their name carries a media extension.
                if (files[i].isDirectory() && scanSubDirectories) {
                    // 扫描子目录
                    ArrayList<MediaItem> subPhotos = scanPath(files[i].getAbsolutePath());
                    if (subPhotos != null) {
                        loadedphotos.addAll(subPhotos);
                    }
                } else {
                    MediaItem mediaItem = createPhotoFromFile(files[i]);
                    if (mediaItem != null) {
                        loadedphotos.add(mediaItem);
                    }
                }
            }
        }
        return loadedphotos;
    }

    private static int computeColumnWidth(FragmentActivity activity, int maxColumns) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The spacing is 8dp converted to pixels. For example, density 2, width 1080 and 4 columns
        // give spacing 16, then (1080 - 16) / 4 = 266, minus 16 gives a width of 250.
        double gridSpacing = 8 * metrics.density;
        double screenWidth = metrics.widthPixels * 1.0;
        return (int) (((screenWidth - gridSpacing) / maxColumns) - gridSpacing);
    }

    public static void loadPhotosAsync(Context context, final String dirPath,
                                       final String tableName, final String mzGuid, final PhotoLoadListener listener) {
        // Returns without calling the listener when dirPath is empty, even though queryPhotos
        // could still read database rows.
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }

        // compute runs queryPhotos off the UI thread, and onResult delivers the list on
        // completion.
        new LoadingTask(context, R.string.loaddata, false, new TaskCallback() {

            @Override
            public Object compute() {
                return queryPhotos(dirPath, tableName, mzGuid);
            }

            @Override
            public boolean onResult(Context context, Object result) {
                if (result == null) {
                    return false;
                }
                ArrayList<MediaItem> photos = (ArrayList<MediaItem>) result;
                listener.onPhotosLoaded(photos);
                return false;
            }

            @Override
            public void onDismissed(Context context) {

            }
        }).execute();
    }

    public static ArrayList<MediaItem> queryPhotos(String dirPath, String tableName, String mzGuid) {
        ArrayList<MediaItem> loadedphotos = new ArrayList<>();
        MediaItem mediaItem;
        // The database is read only when both the table id and the GUID are given; otherwise only
        // the folder scan contributes.
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(mzGuid)) {
            DataProvider zdbDataProvider = DataManager.getInstance().getZDBDataProvider();
            if (zdbDataProvider == null) {
                RunLogger.log("浏览图片出错：DataManager.getInstance().getZDBDataProvider() 返回为NULL,  "
                        + "其他信息： tableName = " + tableName + " , mzguid = " + mzGuid);
                return loadedphotos;
            }
            // 转义单引号，避免拼接SQL时被注入
            String safeTableName = tableName.replace("'", "''");
            String safeGuid = mzGuid.replace("'", "''");
            // The LIKE with % on both sides matches any MAIN_BODY_GUID that contains mzGuid as a
            // substring.
            QueryResult result = zdbDataProvider
                    .query("SELECT " + "ADJUNCT_TYPE,"
                            + "ADJUNCT_PATH,ADJUNCT_NAME,ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_AUTH,ADJUNCT_INFO FROM "
                            + "FS_DOCUMENT" + " WHERE " + "MAIN_BODY_TABLE_ID" + "='" + safeTableName
                            + "' AND " + "MAIN_BODY_GUID" + "  like  " + "'%" + safeGuid + "%'");

            if (result.getCount() > 0) {
                // 在数据库中遍历查询到的附件数据，将其放到loadedphotos中。
                for (CheckErrorRecord cursor : result.getRows()) {
                    // Rows for which createPhotoFromRow yields null are skipped.
                    mediaItem = createPhotoFromRow(cursor, dirPath);
                    if (mediaItem != null) {
                        loadedphotos.add(mediaItem);
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(dirPath)) {
            // Each "//" is collapsed before scanning, so "/x//y" becomes "/x/y".
            ArrayList<MediaItem> photosFromDir = scanPath(dirPath.replace("//", "/"));
            for (MediaItem photo : photosFromDir) {
                // contains depends on MediaItem equality. Items from database rows come first, so
                // a file already described by a row keeps the row's metadata and is not added
                // twice.
                if (!loadedphotos.contains(photo)) {
                    loadedphotos.add(photo);
                }
            }
        }
        return loadedphotos;
    }

    /**
     * 从数据库一行记录中创建一个MediaItem，附件类型为2时创建音视频对象，否则创建图片对象。
     *
     * @param cursor 附件记录
     * @return 创建的MediaItem，出错时可能为null
     */
    private static MediaItem createPhotoFromRow(CheckErrorRecord cursor, String dirPath) {
        // Returns null only when reading ADJUNCT_TYPE fails. A later failure returns the item with
        // just the fields set before it.
        MediaItem media = null;
        try {
            int adjunctType = cursor.getInt("ADJUNCT_TYPE");
            // Type 2 is audio/video; any other value is treated as an image. The file is
            // ADJUNCT_NAME in the record's folder, where the camera keeps it; ADJUNCT_PATH is the
            // folder on the attachment server.
            if (adjunctType == 2) {
                media = new AudioVideoItem();
            } else {
                media = new ImageItem();
            }

            String adjunctNmae = cursor.getString("ADJUNCT_NAME");
            // The file path is the given folder joined with the stored name, so "/p" and "a.jpg"
            // give "/p/a.jpg".
            String adjunctPath = new File(dirPath, adjunctNmae).getPath();

            media.setName(cursor.getString("ADJUNCT_NAME"));
            media.setPath(adjunctPath);
            media.setAdjunctPath(cursor.getString("ADJUNCT_PATH"));
            media.setLongitude(cursor.getDouble("ADJUNCT_LON"));
            media.setLatitude(cursor.getDouble("ADJUNCT_LAT"));
            String value = cursor.getString("ADJUNCT_TIME");
            if (!TextUtils.isEmpty(value)) {

                // parseDateToMillis returns the raw text when parsing fails. If that text is not
                // numeric, parseLong throws, the catch below ends the method, and time, author and
                // extra info stay unset.
                value = parseDateToMillis(value);
                media.setTime(Long.parseLong(value));
            }
            media.setAuthor(cursor.getString("ADJUNCT_AUTH"));
            media.setExtraInfo(CameraUtil.parseJsonToMap(cursor.getString("ADJUNCT_INFO")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return media;
    }

    public static String parseDateToMillis(String millStr) {
        try {
            // The formatter uses the default locale and time zone, so the resulting millis depend
            // on the device's zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            long parseTime = sdf.parse(millStr).getTime();
            return String.valueOf(parseTime);
        } catch (Exception e) {
            e.printStackTrace();
            return millStr;
        }

    }

    /**
     * The extension lists are checked on every call so that scanning works even if initExtensions
     * was never called.
     */
    public static MediaItem createPhotoFromFile(File file) {
        if (imageExtensions == null || videoExtensions == null || audioExtensions == null) {
            initExtensions();
        }
        MediaItem mediaItem = null;
        // Lowercasing makes the lookup case-insensitive, so "IMG.JPG" matches like "img.jpg".
        String fileExtension = FileExtensionUtils.getExtension(file.getPath()).toLowerCase();

        if (imageExtensions.contains(fileExtension.toLowerCase())) {
            mediaItem = new ImageItem();
            mediaItem.setName(file.getName());
            mediaItem.setPath(file.getPath());
            ImageUtils.readMediaInfo(mediaItem);
        } else if (videoExtensions.contains(fileExtension.toLowerCase())) {
            mediaItem = new AudioVideoItem();
            mediaItem.setName(file.getName());
            mediaItem.setPath(file.getPath());
            ((AudioVideoItem) mediaItem).setMediaType(2);
            ImageUtils.readMediaInfo(mediaItem);
        } else if (audioExtensions.contains(fileExtension.toLowerCase())) {
            mediaItem = new AudioVideoItem();
            mediaItem.setName(file.getName());
            mediaItem.setPath(file.getPath());
            ((AudioVideoItem) mediaItem).setMediaType(3);
            ImageUtils.readMediaInfo(mediaItem);
        }

        // Returns null for any file whose extension is in none of the three lists.
        return mediaItem;
    }

    public static List<ArrayList<MediaItem>> groupPhotos(ArrayList<MediaItem> photos,
                                                         boolean useKeyProvider) {
        List<ArrayList<MediaItem>> group;
        // Grouping by key is used only when asked for and a provider is registered; otherwise it
        // falls back to grouping by date.
        if (useKeyProvider) {
            MPhotoGridActivity.PhotoKeyProvider keyProvider = MPhotoGridActivity.groupKeyProvider;
            if (keyProvider != null) {
                group = groupPhotosByKey(photos, keyProvider);
            } else {
                group = groupPhotosByDate(photos);
            }
        } else {
            group = groupPhotosByDate(photos);
        }
        return group;
    }

    private static List<ArrayList<MediaItem>> groupPhotosByKey(ArrayList<MediaItem> photos,
                                                               MPhotoGridActivity.PhotoKeyProvider keyProvider) {
        List<ArrayList<MediaItem>> groupPhoto = new ArrayList<ArrayList<MediaItem>>();
        if (photos == null) {
            return groupPhoto;
        }
        HashMap<String, ArrayList<MediaItem>> keyMap = new HashMap<String, ArrayList<MediaItem>>();

        // Each item's group name is set to its key, and items sharing a key go into the same list.
        for (MediaItem content : photos) {
            String key = keyProvider.getGroupKey(content);
            content.setGroupName(key);
            ArrayList<MediaItem> child = keyMap.get(key);
            if (child == null) {
                child = new ArrayList<MediaItem>();
                keyMap.put(key, child);
            }
            child.add(content);
        }
        // HashMap iteration order is unspecified, so the group order and the rewritten flat order
        // are not sorted.
        groupPhoto.addAll(keyMap.values());
        // The caller's list is rewritten in place so that its flat order matches the group order.
        photos.clear();
        for (int i = 0; i < groupPhoto.size(); i++) {
            ArrayList<MediaItem> values = groupPhoto.get(i);
            for (int j = 0; j < values.size(); j++) {
                photos.add(values.get(j));
            }
        }
        return groupPhoto;
    }

    private static List<ArrayList<MediaItem>> groupPhotosByDate(ArrayList<MediaItem> photos) {
        List<ArrayList<MediaItem>> groupPhoto = new ArrayList<ArrayList<MediaItem>>();
        if (photos == null) {
            return groupPhoto;
        }

        // 按时间倒序排序
        Collections.sort(photos, byDateDescending);

        // 按日期分组
        ArrayList<MediaItem> childPhotos = new ArrayList<MediaItem>();
        String lastGroupDate = null;
        // One formatter is reused for all items, and the day is taken in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        for (MediaItem content : photos) {
            // 获取分组日期
            String groupDate = "未知日期";
            long timeInMillis = content.getTime();
            // Times of zero or below go to the "未知日期" group. Because the sort is descending, these
            // items all come last and form one trailing group.
            if (timeInMillis > 0) {
                try {
                    groupDate = sdf.format(new Date(timeInMillis));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            content.setGroupName(groupDate);

            // 日期变化时开始新分组
            if (lastGroupDate != null && !groupDate.equals(lastGroupDate)) {
                groupPhoto.add(childPhotos);
                childPhotos = new ArrayList<MediaItem>();
            }

            childPhotos.add(content);
            lastGroupDate = groupDate;
        }

        // An empty input list gives no groups rather than one empty group.
        if (!childPhotos.isEmpty()) {
            groupPhoto.add(childPhotos);
        }

        return groupPhoto;
    }
}
