package cn.dradavo.mapzone.project;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvira.dradavo.common.AppSettings;
import com.draderio.base.data.field.CoordinateFieldInfo;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.draderio.core.data.table.TableInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.GeoMap;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import org.locationtech.jts.geom.Coordinate;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.CreateLayerActivity;
import cn.dradavo.mapzone.activity.DictionaryManagerActivity;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.ToolNameResolver;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;
import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.java.com.mz_map_adjunct.Statics;

/**
 * The toolbox, shortcut menu and form actions: the camera and photo browser for a record, the map's
 * one-key transparency and the screens that the tools open.
 */
public class MediaUtils {

    /** What the QR scanner needs before it starts. */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private MediaUtils() {
    }

    /** A record's photo folder: the project's 附件/<table>/<guid>/视频照片/, where the sync and the re-download read it. */
    private static String recordPhotoDir(String tableName, String guid) {
        return AppSettings.getInstance().getWorkspaceDir() + File.separator + "附件" + File.separator + tableName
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

    /**
     * The sketch tool's photo: the camera keeps it in the temp photo folder of the layer being
     * sketched (workspace/&lt;layer&gt;临时/照片/), which the finished feature's record takes over.
     */
    public static void takePhoto(Activity activity, int requestCode) {
        String layerName = MainPageStateBiz.getInstance().getLayerName();
        String tableName = MapzoneApplication.getInstance().getGeoMap().getLayer(layerName).getTable().getLayerName();
        String dir = AppSettings.getInstance().getWorkspaceDir() + "/" + tableName + "临时/照片/";
        new File(dir).mkdirs();
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera_picture_dir", dir);
        intent.putExtra("camera_video_dir", dir);
        intent.putExtra("camera_picture_tableid", tableName);
        intent.putExtra("takemode", 1);
        intent.putExtra(Statics.MAP_TAG, AdjunctConstants.SAVE_MODE_TEMP);
        activity.startActivityForResult(intent, requestCode);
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
        Intent intent = new Intent(context, CreateLayerActivity.class);
        intent.putExtra("zdbpath", AppSettings.getInstance().getPreferenceString("ZDBPATH"));
        intent.putExtra("coorsric", CoordinateSystem.getCurrent().getSrid());
        context.startActivity(intent);
    }

    public static void openDictionaryManager(Context context) {
        context.startActivity(new Intent(context, DictionaryManagerActivity.class));
    }

    /** Opens the GNSS parameter settings. */
    public static void openGnssParams(Context context) {
        context.startActivity(new Intent(context, CoordinateParameterActivity.class));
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
     * Imagery download: opens the online imagery list, whose choice puts the map home in its download
     * state. False, after telling the user, while no map is open.
     */
    public static boolean downloadImagery(Context context) {
        if (!ConfigManager.getInstance().hasOpenProject()) {
            Toast.makeText(context, "没有加载地图", Toast.LENGTH_SHORT).show();
            return false;
        }
        context.startActivity(new Intent(context, OfflineMapActivity.class));
        return true;
    }

    /**
     * Data backup: the open project's folder zipped into the backup folder as
     * &lt;folder&gt;_&lt;yyyyMMddHHmmss&gt;.zip; the user is told where it went.
     */
    public static void backupData(Activity activity) {
        String xmlPath = AppSettings.getInstance().getXmlPath();
        File projectDir = TextUtils.isEmpty(xmlPath) ? null : new File(xmlPath).getParentFile();
        if (!ConfigManager.getInstance().hasOpenProject() || projectDir == null || !projectDir.isDirectory()) {
            Toast.makeText(activity, "当前没有打开工程", Toast.LENGTH_LONG).show();
            return;
        }
        File backupDir = new File(AppSettings.getInstance().getBackupDir());
        backupDir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        File zip = new File(backupDir, projectDir.getName() + "_" + time + ".zip");
        if (FileUtils.zip(projectDir.getPath(), zip.getPath())) {
            Toast.makeText(activity, "备份成功：" + zip.getPath(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "备份失败", Toast.LENGTH_LONG).show();
        }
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

    /**
     * Opens the photo wall on the map home (its page state 24 shows it, in the PHOTOWALLTYPE mode
     * the caller stored: "ALL" within the scale that "照片墙显示比例" sets, "ONLY" for the one
     * selected feature). A wall opened before and closed since is left first.
     */
    public static void openPhotoWall(Context context) {
        if (MainPageStateBiz.getInstance().getState() == 24) {
            MainPageStateBiz.getInstance().setState(0);
        }
        MainPageStateBiz.getInstance().setState(24);
    }

    /**
     * Fills the record's coordinate fields (the layer's X, Y and Z settings) from its feature: a
     * point's own position, a line's or polygon's inner point. The feature is the record's
     * geometry, else the layer's feature of the record's id, else the one whose extra fields
     * (MZGUID) hold the record's values; Z only when the feature has heights. The callback hears
     * whether a position was found.
     */
    public static void startCoordinatePick(Activity activity, CheckErrorRecord record, String[] extraFields,
                                           ToolNameResolver callback) {
        TableInfo table = ConfigManager.getInstance().getTable(record.getTableName());
        Object geometry = record.getGeometry();
        if (geometry == null && table != null && table.getLayer() != null) {
            String id = record.getId();
            for (int i = 0; TextUtils.isEmpty(id) && i < extraFields.length; i++) {
                String value = record.getValue(extraFields[i]);
                QueryResult found = TextUtils.isEmpty(value) ? null : ConfigManager.getInstance().getDataProvider()
                        .query("SELECT pk_uid FROM [" + table.getTableName() + "] WHERE [" + extraFields[i] + "]=?",
                                new String[]{value});
                id = found != null && found.getCount() > 0 ? found.getRow(0).getId() : null;
            }
            geometry = TextUtils.isEmpty(id) ? null : table.getLayer().loadFeatureGeometry(id);
        }
        boolean found = table != null && geometry instanceof Geometry2 && !((Geometry2) geometry).toJts().isEmpty();
        if (found) {
            Coordinate point = ((Geometry2) geometry).toJts().getInteriorPoint().getCoordinate();
            CoordinateFieldInfo fields = table.getLayerFields().getCoordinateFields();
            setIfNamed(record, fields.getXField(), String.valueOf(point.x));
            setIfNamed(record, fields.getYField(), String.valueOf(point.y));
            if (!Double.isNaN(point.getZ())) {
                setIfNamed(record, fields.getZField(), String.valueOf(point.getZ()));
            }
        }
        callback.applyTool(record, found);
    }

    private static void setIfNamed(CheckErrorRecord record, String fieldName, String value) {
        if (!TextUtils.isEmpty(fieldName)) {
            record.setValue(fieldName, value);
        }
    }

    /** Opens the offline map manager: the offline tile packages, their download and removal. */
    public static void openOfflineMapManager(Context context) {
        context.startActivity(new Intent(context, OfflineMapActivity.class));
    }

    /** Deletes the tiles that browsing online maps cached (AppSettings' map cache folder). */
    public static void clearMapCache(Context context) {
        FileUtils.deleteFile(AppSettings.getInstance().getMapCacheDir());
        Toast.makeText(context, "地图缓存已清除", Toast.LENGTH_SHORT).show();
    }

    /** Map registration: the map home's registration state (9), the busy map under its bar. */
    public static void registerMap(Context context) {
        MainPageStateBiz.getInstance().setState(9);
    }

    /**
     * GNSS correction: the offset that moves the current GNSS fix onto the map's centre, in the
     * default system's longitude and latitude, which GpsLocationHandler adds to each fix. False,
     * after telling the user, without a fix.
     */
    public static boolean applyGnssCorrection(Context context) {
        Location location = GpsHelper.getInstance(context).getLastLocation();
        if (location == null) {
            Toast.makeText(context, "没有GNSS信号，无法修正", Toast.LENGTH_LONG).show();
            return false;
        }
        GeoMap geoMap = MapzoneApplication.getInstance().getMapControl().getGeoMap();
        GeoPoint center = geoMap.getCenter();
        double[] point = {center.getX(), center.getY()};
        CoordinateSystem.getTransform(geoMap.getCoordSystem(), CoordinateSystem.getDefaultSystem()).transform(point);
        AppSettings.getInstance().setString("GPSOFFSET_LNG", String.valueOf(point[0] - location.getLongitude()));
        AppSettings.getInstance().setString("GPSOFFSET_LAT", String.valueOf(point[1] - location.getLatitude()));
        return true;
    }

    /** Back on the map home in that page state: 0 the measuring tool, 8 the typed-coordinate input, 18 the rolling shutter. */
    private static void showHomeState(int state) {
        MapzoneApplication.getInstance().returnHomePage();
        MainPageStateBiz.getInstance().setState(state);
    }

    public static void startMeasurement(Context context) {
        showHomeState(0);
        MainPageStateBiz.getInstance().getMapState().startMeasure();
    }

    public static void openCoordinateLocation(Context context) {
        showHomeState(8);
    }

    public static void openRollingShutter(Context context) {
        showHomeState(18);
    }

    /**
     * Navigation and the stock (volume) calculation have no screen in this program: these options
     * go to the tools that the integrator adds (APPConfiguration.MoreSettings.toolBoxExtraOptions).
     */
    public static void startNavigation(Context context) {
        doExtraOption(context, "导航");
    }

    public static void openStockCalculation(Context context) {
        doExtraOption(context, "蓄积计算");
    }

    private static void doExtraOption(Context context, String name) {
        if (APPConfiguration.MoreSettings.toolBoxExtraOptions != null) {
            APPConfiguration.MoreSettings.toolBoxExtraOptions.doOption(context, name, null);
        }
    }

    /** After a login the home's title shows the zone of the user. */
    public static void onUserLogin(Context context) {
        BaseMainActivity home = MainPageStateBiz.getInstance().getActivity();
        if (home != null) {
            home.showZqTitle();
        }
    }
}
