package cn.dradavo.mapzone.project;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.core.data.table.CheckErrorRecord;

import java.io.File;

import app.geometry.crs.CoordinateSystem;

import cn.dradavo.mapzone.activity.DictionaryManagerActivity;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;

/**
 * The toolbox, shortcut menu and form actions: the camera and photo browser for a record, the map's
 * one-key transparency and the screens that the tools open.
 */
public class MediaUtils {

    /** What the QR scanner needs before it starts. */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private MediaUtils() {
    }

    /** A record's photo folder: baseDir/附件/<table>/<guid>/视频照片/, as the form's adjunct view keeps it. */
    private static String recordPhotoDir(String tableName, String guid) {
        return AppSettings.getInstance().getBaseDir() + File.separator + "附件" + File.separator + tableName
                + File.separator + guid + "/视频照片/";
    }

    /**
     * Opens the camera for the record guid of tableName; without a guid (the toolbox) the photos go to
     * baseDir/附件/.
     */
    public static void takePhoto(Activity activity, String guid, String tableName, CheckErrorRecord record) {
        String dir = guid == null ? AppSettings.getInstance().getBaseDir() + File.separator + "附件" + File.separator
                : recordPhotoDir(tableName, guid);
        new File(dir).mkdirs();
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera_picture_dir", dir);
        intent.putExtra("camera_video_dir", dir);
        intent.putExtra("camera_picture_name", "");
        intent.putExtra("camera_picture_name_unique", 0);
        intent.putExtra("camera_picture_tableid", tableName);
        intent.putExtra("camera_picture_guid", guid);
        intent.putExtra("takemode", 1);
        activity.startActivity(intent);
    }

    /** Shows the photos of the record mzguid of tableName. */
    public static void browsePhotos(Context context, String tableName, String mzguid) {
        startPhotoGrid(context, recordPhotoDir(tableName, mzguid), tableName, mzguid);
    }

    /** Shows the photos of a folder. */
    public static void openPhotos(Context context, String photoDir) {
        startPhotoGrid(context, photoDir, "", "");
    }

    private static void startPhotoGrid(Context context, String photoDir, String tableName, String mzguid) {
        Intent intent = new Intent(context, MPhotoGridActivity.class);
        intent.putExtra(AdjunctConstants.KEY_PHOTO_DIR, photoDir);
        intent.putExtra("tableName", tableName);
        intent.putExtra("mzguid", mzguid);
        context.startActivity(intent);
    }

    /** Switches the map's one-key transparency and says whether it is now on. */
    public static boolean toggleMapTransparent(Context context) {
        boolean transparent = !AppSettings.getInstance().isMapTransparent();
        AppSettings.getInstance().setMapTransparent(transparent);
        return transparent;
    }

    /** Opens the layer creation screen for the open project's .zdb, in the open map's coordinate system. */
    public static void createLayer(Context context) {
        Intent intent = new Intent().setClassName(context, "cn.dradavo.mapzone.activity.CreateLayerActivity");
        intent.putExtra("zdbpath", AppSettings.getInstance().getPreferenceString("ZDBPATH"));
        intent.putExtra("coorsric", CoordinateSystem.getCurrent().getSrid());
        context.startActivity(intent);
    }

    public static void openDictionaryManager(Context context) {
        context.startActivity(new Intent(context, DictionaryManagerActivity.class));
    }

    /** Opens the GNSS parameter settings. */
    public static void openGnssParams(Context context) {
        context.startActivity(new Intent().setClassName(context, "cn.dradavo.mapzone.activity.CoordinateParameterActivity"));
    }

    public static void openGnss(Context context) {
        context.startActivity(new Intent(context, GpsControlActivity.class));
    }

    /** Whether GNSS fixes are shifted: the map's GPS point adds GPSOFFSET_LNG / GPSOFFSET_LAT. */
    public static boolean isGnssCorrected() {
        return !"0".equals(AppSettings.getInstance().getPreference("GPSOFFSET_LNG", "0"))
                || !"0".equals(AppSettings.getInstance().getPreference("GPSOFFSET_LAT", "0"));
    }

    /** Drops the GNSS offset. */
    public static boolean clearGnssCorrection(Context context) {
        AppSettings.getInstance().setString("GPSOFFSET_LNG", "0");
        AppSettings.getInstance().setString("GPSOFFSET_LAT", "0");
        return true;
    }

    /**
     * The coordinate system code (srid) the points of a table are kept in: the CGCS2000
     * three-degree zone around the longitude; "" before the first fix (longitude 0).
     */
    public static String computeGridCode(double longitude, String tableName) {
        if (longitude == 0) {
            return "";
        }
        return String.valueOf(CoordinateSystem.createZoned(longitude, 0, app.map.geometry.projection.ZoneType.ZoneType3, true).getSrid());
    }
}
