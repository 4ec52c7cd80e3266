package main.com.mapzone_utils_camera.download;

import android.location.Location;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keys, codes and settings shared by the camera, the attachment screens and the forms that show
 * attachments: intent extras, the "groupListen" broadcast, watermark template options, the photo
 * info preferences, and the delete rule of app_settings.conf.
 */
public class AdjunctConstants {

    /** Request code of the sketch tool's photo. */
    public static final int TAKE_PHOTO = 1001;

    // Intent extras of the camera and the photo grid.
    public static final String DATA_TAG = "data_tag";
    public static final String KEY_PHOTO_DIR = "photo_dir";
    public static final String KEY_ALBUM_MODE = "album_mode";
    public static final String SAVE_MODE_TEMP = "temp";

    // The "groupListen" broadcast: the action key and its values, and what it names.
    public static final String KEY_ACTION = "action";
    public static final String EXTRA_TYPE = KEY_ACTION;
    public static final String broadcastKey = KEY_ACTION;
    public static final int TYPE_NORMAL = 0;
    public static final int ACTION_DELETE = 1;
    public static final int TYPE_DELETE = ACTION_DELETE;
    public static final int broadcastValue = ACTION_DELETE;
    public static final int ACTION_DELETE_POSITIONS = 2;
    public static final int ACTION_DELETE_ID = 3;
    public static final String EXTRA_PATH = "path";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_GROUP_KEY = "group_key";
    public static final String extraType = "adjunct_type";
    public static final String extraName = "folder_name";

    // Options of a layer's watermark template.
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_TEXT_COLOR = "textColor";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_ALPHA = "alpha";
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_TITLE_SIZE = "titleSize";
    public static final String KEY_CONTENT_SIZE = "contentSize";
    public static final String KEY_HINT_SIZE = "hintSize";
    public static final String KEY_WATERMARK = "watermark";
    public static final String KEY_WATERMARK_TEXT = KEY_WATERMARK;
    public static final String KEY_MARGIN_LEFT = "marginLeft";
    public static final String KEY_MARGIN_RIGHT = "marginRight";
    public static final String KEY_MARGIN_TOP = "marginTop";
    public static final String KEY_LINE_SPACING = "lineSpacing";

    // Preferences of the photo info stamp.
    public static final String KEY_INFO_WATERMARK = "photo_info_watermark";
    public static final String KEY_INFO_POSITION = "photo_info_position";
    public static final String KEY_INFO_TEXT_SIZE = "photo_info_text_size";
    public static final String KEY_INFO_TEXT_COLOR = "photo_info_text_color";
    public static final String KEY_INFO_ALPHA = "photo_info_alpha";
    public static final String KEY_INFO_SHOW_COORDINATE = "photo_info_show_coordinate";
    public static final String KEY_INFO_SHOW_TIME = "photo_info_show_time";

    /** The location used when no fix is known. */
    public static final Location DEFAULT_LOCATION = new Location("default");

    /** The last location the camera knew, stamped on and written into the photo. */
    public static Location currentLocation;

    /** Whether the camera offers picking from the gallery. */
    public static boolean choosePhotoEnabled = true;

    /** Who may delete an attachment: empty or "0" anyone, "1" its author only, "2" nobody. */
    public static String photoDeleteControl = "";

    /** The day a photo file was last written, as the grid's timeline shows it. */
    public static String getTimelineLabel(String path) {
        File file = new File(path);
        long time = file.exists() ? file.lastModified() : System.currentTimeMillis();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }
}
