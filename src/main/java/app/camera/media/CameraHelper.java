/*
 * Chooses camera picture and preview sizes, sizes a SurfaceView to the chosen preview ratio, and
 * saves recorded video or audio as table attachments. The size pickers take the camera's supported
 * list, sort it in place, and pick by area or by aspect ratio. loadSavedSize first tries a size
 * stored in AppSettings. fitSurfaceView and findPreviewSize share the static lastWidth/lastHeight,
 * so the first layout seen is reused by every later call. saveVideo and saveAudio append a
 * metadata block to the recorded file, then insertMediaRecord registers the file with
 * AdjunctManager under a directory and name derived from the AppSettings XML path.
 */
package app.camera.media;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.ContextTask;

import main.com.mapzone_utils_camera.download.ImageUtils;
import main.com.mapzone_utils_camera.download.VideoInfoBuilder;
import main.com.mapzone_utils_camera.permission.SizeWidthComparator;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 相机拍摄工具类
 */
public class CameraHelper {
    public static int maxArea = 24000000;
    /**
     * Lower bound for findClosestArea: only sizes whose area is strictly above it qualify.
     */
    public static int minPictureArea = 12000000;

    /**
     * Target area for the fallback pickers; isTooLarge allows up to 1,000,000 pixels above it.
     */
    public static int defaultArea = 12000000;

    /**
     * First positive SurfaceView size stored by rememberLayout. Once both values are positive,
     * getViewLayoutParams returns them instead of the view's current size for as long as the class
     * stays loaded.
     */
    private static int lastWidth, lastHeight;

    /**
     * Returns the supported size that exactly matches the width and height stored under the
     * last_camera_size_* keys, as long as either stored value is non-zero. Otherwise it delegates
     * to pickBestSize. A null list gives null.
     */
    public static Camera.Size loadSavedSize(List<Camera.Size> sizeList, int width, int height) {
        if (sizeList == null)
            return null;

        int savedWidth = AppSettings.getInstance().getInt("last_camera_size_width", 0);
        int savedHeight = AppSettings.getInstance().getInt("last_camera_size_height", 0);
        if (savedWidth != 0 || savedHeight != 0) {
            for (Camera.Size size : sizeList) {
                if (size.width == savedWidth && size.height == savedHeight) {
                    return size;
                }
            }
        }

        return pickBestSize(sizeList, width, height);
    }

    /**
     * Picks by area in three steps. First it takes the closest size strictly above minPictureArea.
     * Failing that, it takes the size nearest defaultArea. If that size overshoots by more than
     * 1,000,000 pixels, it takes the last size in comparator order that fits under defaultArea, or
     * the first element if none fits. The list is reordered in place and must be non-empty,
     * because the nearest-default result is dereferenced.
     */
    private static Camera.Size pickBestSize(List<Camera.Size> sizeList, int width, int height) {
        Camera.Size result = null;
        Collections.sort(sizeList, new SizeWidthComparator());

        if (minPictureArea > 0) {
            result = findClosestArea(sizeList);
        }

        if (result == null) {
            result = findNearestDefault(sizeList);
            if (isTooLarge(result)) {
                result = findLargestFitting(sizeList);
                if (result == null) {
                    result = sizeList.get(0);
                }
            }
        }

        return result;
    }

    private static boolean isTooLarge(Camera.Size result) {
        // Example: 4160x3120 is 12,979,200, only 979,200 over, so it is not too large; 4608x3456
        // is 15,925,248, 3,925,248 over, so it is.
        return (result.height * result.width) > defaultArea &&
                (result.height * result.width - defaultArea) > 1000 * 1000;
    }

    /**
     * Keeps the minimum absolute distance from defaultArea; the strict < keeps the first of
     * several equally distant sizes.
     */
    private static Camera.Size findNearestDefault(List<Camera.Size> sizeList) {
        Camera.Size result = null;
        int delta = Integer.MAX_VALUE;
        for (Camera.Size size : sizeList) {
            int current = Math.abs((size.width * size.height) - defaultArea);
            if (current < delta) {
                result = size;
                delta = current;
            }
        }
        return result;
    }

    private static Camera.Size findLargestFitting(List<Camera.Size> sizeList) {
        // Scans from the end of the sorted list, so the first hit is the last size in comparator
        // order whose area is at most defaultArea.
        for (int i = sizeList.size() - 1; i >= 0; --i) {
            Camera.Size size = sizeList.get(i);
            int area = size.height * size.width;
            if (area <= defaultArea) {
                return size;
            }
        }

        return null;
    }

    /**
     * Sizes at or below minPictureArea are ignored. Example: given 4000x3000 (exactly 12,000,000,
     * so excluded), 4160x3120 (979,200 over) and 4608x3456 (3,925,248 over), 4160x3120 wins.
     * Returns null when no size exceeds the bound.
     */
    private static Camera.Size findClosestArea(List<Camera.Size> sizeList) {
        Camera.Size result = null;
        int delta = Integer.MAX_VALUE;
        for (Camera.Size size : sizeList) {
            int current = size.width * size.height;
            if (current > minPictureArea) {
                int diff = Math.abs(current - minPictureArea);
                if (diff < delta) {
                    result = size;
                    delta = diff;
                }
            }
        }
        return result;
    }

    /**
     * The view size comes from getViewLayoutParams. It is the screen size for match_parent or
     * wrap_content views, or the remembered first layout once fitSurfaceView has run.
     */
    public static Camera.Size findPreviewSize(List<Camera.Size> sizeList, SurfaceView surfaceView) {
        ViewGroup.LayoutParams layoutParams = getViewLayoutParams(surfaceView);
        return findBestPreviewSize(sizeList, layoutParams.width, layoutParams.height);
    }

    /**
     * Matches in landscape order. Pass one keeps sizes within 0.1 of the target ratio whose height
     * is less than 10% below the target and picks the smallest height difference. Pass two drops
     * the ratio limit, allows heights from 90% to 250% of the target, and picks the closest ratio.
     * Pass three takes the first size larger in both dimensions. The last resort is the final
     * element, or null for an empty list.
     */
    public static Camera.Size findBestPreviewSize(List<Camera.Size> allSizeList, int width, int height) {
        Collections.sort(allSizeList, new SizeWidthComparator());
        // A portrait request of 1080x2340 becomes 2340x1080, a ratio of about 2.17.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        Camera.Size result = null;
        float ratio = width / (float) height;
        boolean pickedSizeWhenWidthGtHeight = false;
        float gap = Float.MAX_VALUE;

        for (Camera.Size size : allSizeList) {
            float sizeRatio = size.width / (float) size.height;
            float ratioGap = Math.abs(ratio - sizeRatio);
            if (ratioGap > 0.1)
                continue;

            // Example for a 1920x1080 target: 1280x720 gives (720-1080)/1080 = -0.33 and is
            // skipped. 1920x1080 gives a height difference of 0, so it beats 2560x1440 (difference
            // 360).
            double sizeGap = (size.height * 1.0 - height) / height;
            if (sizeGap <= -0.1)
                continue;

            float sizeValueGap = Math.abs(height - size.height);
            if (sizeValueGap < gap) {
                gap = Math.abs(height - size.height);
                pickedSizeWhenWidthGtHeight = true;
                result = size;
            }
        }

        if (pickedSizeWhenWidthGtHeight)
            return result;

        float diff2 = Float.MAX_VALUE;
        boolean pickedSize1 = false;
        for (Camera.Size size : allSizeList) {
            // Unlike pass one, a gap of exactly -0.1 is allowed here.
            double sizeGap1 = (size.height * 1.0 - height) / height;
            if (sizeGap1 < -0.1)
                continue;

            double sizeGap2 = size.height * 1.0 / height;
            if (sizeGap2 > 2.5)
                continue;

            float ratioGap = ratio - (size.width / (float) size.height);
            if (Math.abs(ratioGap) < diff2) {
                diff2 = Math.abs(ratioGap);
                pickedSize1 = true;
                result = size;
            }
        }

        if (pickedSize1) {
            return result;
        }

        // Reached only when neither pass picked a size, so result is still null here and below.
        for (Camera.Size size : allSizeList) {
            if (size.height > height && size.width > width) {
                return size;
            }
        }

        if (result == null && allSizeList.size() > 0) {
            result = allSizeList.get(allSizeList.size() - 1);
        }

        return result;
    }

    /**
     * Sorts by ascending area, then keeps the smallest ratio difference. Because the test is <=, a
     * later equal match replaces an earlier one: for a 16:9 target, 1920x1080 is returned over
     * 1280x720. Returns null for an empty list.
     */
    public static Camera.Size findClosestRatio(List<Camera.Size> allSizeList, int width, int height) {
        double ratio = width / (double) height;
        Collections.sort(allSizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return size1.width * size1.height - size2.width * size2.height;
            }
        });

        Camera.Size selectedPreviewSize = null;
        double minRatio = Double.MAX_VALUE;
        for (Camera.Size size : allSizeList) {
            double sizeRatio = size.width / (double) size.height;
            double gap = sizeRatio - ratio;
            if (Math.abs(gap) <= minRatio) {
                minRatio = Math.abs(gap);
                selectedPreviewSize = size;
            }
        }

        return selectedPreviewSize;
    }

    //存到表的视频附件式用的是特殊文件，里面包含原文件信息，位置信息
    public static void saveVideo(String path, Location location, String tableGuid, String recordGuid) {
        // The absolute path serves as the file identifier throughout. File info is computed before
        // the append, so it is taken from the file without the metadata block.
        File spec = new File(path);
        String guid = spec.getAbsolutePath();

        String takeVideoInfo = AppSettings.getInstance().getPreferenceString("takeVideoInfo");
        // The metadata block combines the location, the file info and the takeVideoInfo preference
        // string.
        byte[] videoInfoData = new VideoInfoBuilder(location, ImageUtils.computeFileInfo(new File(guid)), takeVideoInfo).build();
        //保存新生成的文件
        CameraHelper.appendBytes(guid, videoInfoData);
        //加入到数据库中
        CameraHelper.insertMediaRecord(2, guid, location, tableGuid, recordGuid);
    }

    /**
     * Resizes the view to the preview size's ratio. In portrait the dimensions go to
     * fitLayoutParams in landscape order and are swapped back afterwards. For example, a 1080x2340
     * view with a 1920x1080 preview fits to 1920x1080 and ends as 1080x1920. The new params are
     * applied through post, so setLayoutParams runs on the view's thread.
     */
    public static void fitSurfaceView(final SurfaceView surfaceView, Camera.Size viewRatio) {
        ViewGroup.LayoutParams layoutParams = getViewLayoutParams(surfaceView);

        final boolean isLandscape = layoutParams.width > layoutParams.height;
        // Must follow getViewLayoutParams. Only the first call with positive sizes is stored, and
        // every later call reads those stored sizes back.
        rememberLayout(layoutParams);

        if (isLandscape) {
            layoutParams = fitLayoutParams(surfaceView, layoutParams.width, layoutParams.height, viewRatio.width, viewRatio.height);
        } else {
            layoutParams = fitLayoutParams(surfaceView, layoutParams.height, layoutParams.width, viewRatio.width, viewRatio.height);
            int temp = layoutParams.width;
            if (layoutParams.width > layoutParams.height) {
                layoutParams.width = layoutParams.height;
                layoutParams.height = temp;
            }
        }

        final ViewGroup.LayoutParams result = layoutParams;
        surfaceView.post(new ContextTask(surfaceView.getContext()) {
            @Override
            public void run_try(Context context) throws Exception {
                surfaceView.setLayoutParams(result);
            }
        });
    }

    private static void rememberLayout(ViewGroup.LayoutParams layoutParams) {
        if (lastWidth <= 0 || lastHeight <= 0) {
            lastWidth = layoutParams.width;
            lastHeight = layoutParams.height;
        }
    }

    /**
     * Fits the camera size inside the view by dividing by the larger of the two axis ratios and
     * rounding up. Example: view 2340x1080 and camera 1920x1080 give scale max(1, 0.82) = 1, so
     * the result is 1920x1080. Equal sizes return the params untouched. It mutates and returns the
     * view's own params, which must be FrameLayout.LayoutParams or the cast fails.
     */
    public static ViewGroup.LayoutParams fitLayoutParams(SurfaceView surfaceView, int viewWidth, int viewHeight, int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (width == viewWidth && height == viewHeight) {
            return layoutParams;
        }

        float scale = Math.max(height * 1f / viewHeight, width * 1f / viewWidth);
        int newViewWidth = (int) Math.ceil(width / scale);
        int newViewHeight = (int) Math.ceil(height / scale);
        layoutParams.width = newViewWidth;
        layoutParams.height = newViewHeight;

        return layoutParams;
    }

    /**
     * Writes into the view's own params object. Remembered sizes take priority over both the
     * declared size and the screen size.
     */
    private static ViewGroup.LayoutParams getViewLayoutParams(SurfaceView surfaceView) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (layoutParams.width < 0 || layoutParams.height < 0) {
            // match_parent / wrap_content: fall back to the screen size
            DisplayMetrics dm = surfaceView.getContext().getResources().getDisplayMetrics();
            layoutParams.width = dm.widthPixels;
            layoutParams.height = dm.heightPixels;
        }
        if (lastWidth > 0 && lastHeight > 0) {
            layoutParams.width = lastWidth;
            layoutParams.height = lastHeight;
        }
        return layoutParams;
    }

    //存到表的音频附件时用的是特殊文件，里面包含原文件信息，位置信息
    public static void saveAudio(String path, Location location, String tableGuid, String recordGuid) {
        File spec = new File(path);
        String guid = spec.getAbsolutePath();

        String takeVideoInfo = AppSettings.getInstance().getPreferenceString("takeVideoInfo");
        byte[] videoInfoData = new VideoInfoBuilder(location, ImageUtils.computeFileInfo(new File(guid)), takeVideoInfo).build();
        //保存新生成的文件
        CameraHelper.appendBytes(guid, videoInfoData);
        //加入到数据库中
        CameraHelper.insertMediaRecord(3, guid, location, tableGuid, recordGuid);
    }

    /**
     * Opens in append mode so existing content is kept. Failures are printed and swallowed, and
     * the stream is closed in finally even after a write error.
     */
    public static void appendBytes(String guid, byte[] data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(guid, true);
            fos.write(data);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Produces a 14-digit year-to-second string for the record's date field.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    // type: 1 picture, 2 video, 3 audio
    private static void insertMediaRecord(final int type, String filepath, Location location, String tableGuid, String recordGuid) {
        // A missing file still reaches addRecords, with an empty list. Any exception, including
        // one from path parsing, is logged and swallowed here.
        try {
            RunLogger.log("拍照 开始写入附件数据库：" + filepath);
            ArrayList<AdjunctItem> records = new ArrayList<>();
            File file = new File(filepath);
            if (file.exists()) {
                String name = file.getName();
                String relPath = getAttachmentDir(filepath);

                String datePath = getRelativeDir(relPath, file);
                String relName = resolveFileName(tableGuid) ;
                String date = dateFormat.format(new Date());

                // Longitude goes into x and latitude into y; without a location both stay 0.
                double x = 0;
                double y = 0;
                if (location != null) {
                    x = location.getLongitude();
                    y = location.getLatitude();
                }

                AdjunctItem record = new AdjunctItem(type, AppSettings.getInstance().getMapKey()
                        , tableGuid, recordGuid, datePath, relName, name, x, y, date);
                records.add(record);
            }

            // The callback only logs by type; the code argument is not examined.
            AdjunctManager.getInstance().addRecords(records, new AdjunctManager.RecordCallback() {
                @Override
                public void onRecordAdded(int code) {
                    if (type == 2) {
                        Log.e("TAG", "视频记录添加到数据库成功");
                        RunLogger.log("拍照 视频记录添加到数据库成功");
                    } else if (type == 1) {
                        Log.e("TAG", "照片记录添加到数据库成功");
                        RunLogger.log("拍照 照片记录添加到数据库成功");
                    }else if (type == 3) {
                        Log.e("TAG", "音频添加到数据库成功");
                        RunLogger.log("音频 记录添加到数据库成功");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            RunLogger.log("拍照 写入附件数据库出错：" + Log.getStackTraceString(e));

        }
    }

    /**
     * Returns a name template with bracketed placeholders, prefixed by the table's configured name
     * when tableGuid resolves to a table.
     */
    private static String resolveFileName(String tableGuid) {
        if (!TextUtils.isEmpty(tableGuid)) {
            TableInfo tableInfo = ConfigManager.getInstance().getTableInfo(tableGuid);
            if (tableInfo!=null){
                return tableInfo.getConfig().getName() + "_[timestamp]";
            }
        }

        return "[mzguid]_[timestamp]";
    }

    /**
     * Example: if the XML file's parent is /data/proj and the path is /data/proj/media/sub/a.mp4,
     * the relative path media/sub/a.mp4 gives media. If the root prefix is not stripped, the path
     * starts with / and the empty segment falls back to 附件. A path with no slash makes substring
     * throw.
     */
    private static String getAttachmentDir(String filePath) {
        String rootDir = new File(AppSettings.getInstance().getXmlPath()).getParent();
        String path = filePath.replace("//", "/").replace(rootDir + "/", "");
        String attachmentDir = path.substring(0, path.indexOf("/"));
        return TextUtils.isEmpty(attachmentDir) ? "附件" : attachmentDir;
    }

    /**
     * Continuing the example, stripping /data/proj/media leaves /sub/a.mp4, whose parent /sub is
     * returned; a file directly in media gives /.
     */
    private static String getRelativeDir(String dirName, File file) {
        String path = file.getAbsolutePath();
        String rootDir = new File(AppSettings.getInstance().getXmlPath()).getParent() + File.separator + dirName;
        String replace = path.replace(rootDir, "");
        file = new File(replace);
        return file.getParent();
    }

}
