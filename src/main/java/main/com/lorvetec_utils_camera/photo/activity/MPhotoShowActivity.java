package main.com.mapzone_utils_camera.photo.activity;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import main.com.mapzone_utils_camera.model.MediaItem;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

/**
 * What the attachment viewers share: the details of an attachment and the pause between two
 * page turns.
 */
public class MPhotoShowActivity {

    /** Milliseconds before the previous and next buttons take another tap. */
    public static final int CLICK_DELAY = 500;

    /** The attachment's name, path, place, time, author and the info kept with it, a line each. */
    public static String getDetailText(Context context, MediaItem item) {
        StringBuilder text = new StringBuilder();
        text.append("文件名：").append(item.getName()).append('\n');
        text.append("路径：").append(item.getPath()).append('\n');
        double[] coordinates = item.getCoordinates();
        text.append("经度：").append(coordinates[0]).append('\n');
        text.append("纬度：").append(coordinates[1]).append('\n');
        if (item.getTime() > 0) {
            text.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(item.getTime()))).append('\n');
        }
        if (!TextUtils.isEmpty(item.getCreator())) {
            text.append("作者：").append(item.getCreator()).append('\n');
        }
        if (item.getExtraInfo() != null) {
            for (Map.Entry<String, String> entry : item.getExtraInfo().entrySet()) {
                text.append(entry.getKey()).append('：').append(entry.getValue()).append('\n');
            }
        }
        return text.toString().trim();
    }

    /** The same details of an attachment row whose file lies in dir. */
    public static String getAdjunctDetails(Context context, AdjunctItem row, String dir) {
        StringBuilder text = new StringBuilder();
        text.append("文件名：").append(row.getFileName()).append('\n');
        text.append("路径：").append(dir).append('/').append(row.getFileName()).append('\n');
        text.append("经度：").append(row.getLongitude()).append('\n');
        text.append("纬度：").append(row.getLatitude()).append('\n');
        text.append("时间：").append(row.getTime()).append('\n');
        if (!TextUtils.isEmpty(row.getCreator())) {
            text.append("作者：").append(row.getCreator()).append('\n');
        }
        if (!TextUtils.isEmpty(row.getInfo())) {
            for (Map.Entry<String, String> entry : CameraUtil.parseJsonToMap(row.getInfo()).entrySet()) {
                text.append(entry.getKey()).append('：').append(entry.getValue()).append('\n');
            }
        }
        return text.toString().trim();
    }
}
