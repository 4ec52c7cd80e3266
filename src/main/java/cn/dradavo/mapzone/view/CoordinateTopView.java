/*
 * Shows a strip of live positioning text above the map, along with two dialogs that configure it.
 * Location callbacks (onLocationChanged, onSatellitesUpdated, onGpsStatusChanged and the provider
 * callbacks) update shared fields such as the satellite list and the display flags.
 * updateCoordinateText then builds one multi-line string from those fields and posts it to
 * coordText on the UI thread. The settings dialog and the format dialog share one click listener
 * that edits the same fields. saveSettings writes them to AppSettings as a semicolon-separated
 * string plus two coordinate-system codes, and loadSettings reads them back in the constructor.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.gpsstatus.GpsStatusImageView;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.wiget.CoordinateSelectDialog;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import app.geometry.GeoPoint;
import app.geometry.crs.CoordinateSystem;
import app.gps.GpsHelper;
import app.map.layer.FeatureLayer;
import app.core.GeoMap;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The constructor casts its Context to BaseMainActivity, so this view can only be built with that
 * activity. All display options live in instance fields, so one instance holds the state shared by
 * the strip, the settings dialog and the format dialog.
 */
public class CoordinateTopView extends LinearLayout {
    // 是否允许打开"坐标设置"对话框
    public static boolean sCoordinateSettingEnabled = true;

    /**
     * Stays null until setLocationService is called. updateCoordinateText appends the GNSS part
     * only when this service and its locator are both non-null.
     */
    private LocationService locationService;
    /**
     * Target system for the projection line. loadSettings restores it from a stored code, and the
     * two pickers replace it. When it is still null, it is filled from the map's coordinate system
     * the first time it is needed.
     */
    private CoordinateSystem shadowSystem;

    /**
     * Cached from the last system inspected. The center-system picker callbacks also write this
     * flag when they test centerSystem, so its value depends on which picker ran last.
     */
    private boolean shadowGeographic;
    private boolean shadowLocked;
    /**
     * These four views belong to the settings dialog and are reassigned each time
     * showSettingsDialog inflates a new layout. They are null before the first call, so the picker
     * callbacks rely on that dialog having been shown.
     */
    private ForcedTextView shadowCoordText;
    private LinearLayout shadowLayout;
    private LinearLayout shadowStyleLayout;

    private GpsStatusImageView gpsStatusImage;
    // 显示GPS与投影坐标
    private TextView coordText;
    private TextView centerText;
    //已自动定位
    private TextView alreadyFixedText;
    private TextView statisticsText;
    private RelativeLayout gpsLayout;

    private CoordinateSystem centerSystem;
    private ForcedTextView centerCoordText;

    /**
     * The settings dialog assigns these checkboxes. saveSettings reads showGpsCheck,
     * showShadowCheck and showCenterCheck, so it needs showSettingsDialog to have run first.
     */
    private CheckBox showGpsCheck;
    private CheckBox showShadowCheck;
    // 投影与中心点的坐标显示格式布局
    private LinearLayout shadowStyleGroup;
    private LinearLayout centerStyleGroup;

    /**
     * These radio buttons are reassigned by showStyleDialog. The style listener toggles all three
     * by hand, so exactly one is checked after a row is tapped.
     */
    private RadioButton styleRadio1;
    private RadioButton styleRadio2;
    private RadioButton styleRadio3;
    private AlertDialog styleDialog;
    private CheckBox satelliteCheck;
    private CheckBox speedCheck;
    public AlertDialog settingsDialog;
    private TextView centerStyleText;
    private TextView gpsStyleText;
    private TextView shadowStyleText;

    private CheckBox showCenterCheck;
    private CheckBox showAltitudeCheck;
    private CheckBox showLongitudeCheck;
    /**
     * The selected style and the format style below are always set together by the style listener.
     * This field drives the dialog label and the radio button; gpsCoordStyle drives the actual
     * text formatting.
     */
    private int gpsStyle = 1; // 1 : 度（默认）， 2 : 度分，3 : 度分秒（GPS）
    private int shadowStyle = 1; // 1 : 度（默认）， 2 : 度分，3 : 度分秒（投影）
    private int centerStyle = 1; //1 : 度（默认）， 2 : 度分，3 : 度分秒（中心点）
    private int gpsCoordStyle = 1; //GPS坐标显示格式，取值同上
    private int shadowCoordStyle = 1; //投影坐标显示格式，取值同上
    /**
     * The value -1 is written when the center system is projected. saveSettings turns it back into
     * 1 before formatting, and refreshCenterText leaves it untouched, so none of its style
     * branches run.
     */
    private int centerCoordStyle = 1; //中心点坐标显示格式，取值同上，-1表示非地理坐标系
    /**
     * Takes one of "GNSS", "CURRENTPROJECT" or "CENTERPOINT". It is set by the format buttons just
     * before showStyleDialog, and tells the style rows which target's fields to change.
     */
    private String currentMode = "GNSS"; //当前选择是显示gps,投影还是中心点的视图
    private boolean showGps = false; //显示gps信息视图
    private boolean showShadow = true; //显示投影信息视图
    private boolean showAltitude = false; //显示海拔
    private boolean showLongitude = false;  //显示精度
    private boolean showCenter = false; //显示中心点视图
    private boolean showSatellite = false; //显示卫星数
    private boolean showSpeed = false; //显示速度
    /**
     * Derived from the projection system by the same three-step check in every place it is set. A
     * non-geographic system gives 1, a locked system then overrides with 2, and an unlocked
     * geographic system gives 3.
     */
    private int shadowStyleMode = 1; //1:投影坐标系 2:不可切换格式 3:地理坐标系
    /**
     * While a changed flag is set, the matching part of the strip shows a zero-filled template
     * instead of live values. saveSettings is the only place that clears these flags, so they stay
     * set after the dialog is cancelled.
     */
    private boolean gpsChanged = false; //gps显示格式是否做了修改
    private boolean shadowChanged = false; //投影显示格式是否做了修改
    private boolean altitudeChanged = false;
    private boolean longitudeChanged = false;
    private boolean satelliteChanged = false;
    private boolean speedChanged = false;
    private boolean centerChanged = false;

    /**
     * These are only labels shown beside each format option. They do not drive the formatting;
     * formatCoordinate and the DecimalFormat patterns in updateCoordinateText do.
     */
    private String formatDegrees = "DD.DDDDDDD°";
    private String formatDegMin = "DD°MM.MMMMM′";
    private String formatDegMinSec = "DD°MM′SS.SSSS″";

    /**
     * Also used as a marker: onProviderEnabled compares coordText against this exact string before
     * replacing it.
     */
    private String gpsOffText = "未开启定位，请打开GNSS";
    /**
     * True until the first non-null location arrives in onLocationChanged, so the signal icon is
     * raised from there only once.
     */
    private boolean firstFix = true;
    private BaseMainActivity activity;

    public CoordinateTopView(Context context) {
        this(context, null);
    }

    public CoordinateTopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * loadSettings must run before initMainView so the restored flags exist when the views are
     * wired. displayMetrics is filled last and stays null until then; updateCoordinateText
     * dereferences it.
     */
    public CoordinateTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = (BaseMainActivity) context;

        loadSettings();
        //导入主界面显示布局
        initMainView();
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
    }

    /**
     * Forwards taps on the menu button to the hosting activity, which must be a BaseMainActivity
     * for the cast to succeed.
     */
    private SafeClickListener menuClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            ((BaseMainActivity) getContext()).showMorePop(v);
        }
    };

    /**
     * Last result of getAndSetScreenCenter, cached by refreshCenterText. It is null when the map
     * control is missing or the center could not be formatted.
     */
    private String[] screenCenterCoords;

    /**
     * 获取屏幕中心点在中心点坐标系下的坐标
     *
     * @return 长度为2的数组，无法获取时返回null
     */
    private String[] getAndSetScreenCenter() {
        String[] result = null;
        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        if (mapControl == null) {
            return result;
        }
        DecimalFormat df = new DecimalFormat();
        // Locale.US forces '.' as the decimal separator so Double.parseDouble can read the text
        // back. The pattern keeps at most 12 fractional digits, so the center is rounded before it
        // is transformed.
        df.applyPattern("#####.############");
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        GeoPoint centerPoint = mapControl.getGeoMap().getCenterPoint();
        String latitude = df.format(centerPoint.getX());
        String lontitude = df.format(centerPoint.getY());
        // Rejects a center whose formatted text matches the infinity symbol or the NAN text, which
        // would otherwise reach parseDouble.
        if (lontitude.equals("∞") || lontitude.equals("NAN") || latitude.equals("∞")
                || latitude.equals("NAN")) {
            return null;
        }
        String[] camareLocation = new String[2];
        camareLocation[0] = latitude;
        camareLocation[1] = lontitude;

        // Lazily defaults the center system to the map's own system, so the transform below is an
        // identity step until a picker sets something else.
        if (null == centerSystem) {
            centerSystem = mapControl.getGeoMap().getCoordinateSystem();
        }
        // The source point keeps the map center's own system. CoordinateSystem.transform writes
        // the converted values into target, whose 0,0 coordinates are only placeholders. The
        // result holds X then Y as plain Double.toString text, for example "116.5".
        GeoPoint source = new GeoPoint(centerPoint.getCoordinateSystem(), Double.parseDouble(camareLocation[0]),
                Double.parseDouble(camareLocation[1]));
        GeoPoint target = new GeoPoint(centerSystem, 0, 0);
        CoordinateSystem.transform(source, target);

        result = new String[2];
        result[0] = target.getX() + "";
        result[1] = target.getY() + "";
        return result;
    }

    /**
     * 得到卫星定位驱动的最合适的provider
     *
     * @return
     */
    private String getBestLocationProvider() {
        // Asks for a provider with low power, altitude and fine accuracy. getBestProvider is
        // called with enabledOnly true, so only currently enabled providers are considered, and
        // the result can be null.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(true);
        criteria.setBearingAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        LocationManager locationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, true);

        return provider;
    }

    public void setLocationService(LocationService locService) {
        // The status icon listens to the service's locator. The service itself is stored
        // afterwards for onSatellitesUpdated and updateCoordinateText.
        gpsStatusImage.setGpsListener(locService.getLocator());
        locationService = locService;
    }

    public void onGpsLost() {
        Activity act = activity;
        // The text change is posted through runOnUiThread because this callback may arrive off the
        // UI thread. The signal icon is reset to strength 0 either way.
        if (null != coordText) {
            act.runOnUiThread(new ContextTask(act) {
                @Override
                public void run_try(Context context) throws Exception {
                    coordText.setText(gpsOffText);
                }
            });
        }
        if (null != gpsStatusImage) {
            gpsStatusImage.setSignalStrength(0);
        }
        this.invalidate();
    }

    public void onProviderDisabled(String provider) {
    }

    public void onGpsStatusChanged() {
        // 未开启定位时提示打开GNSS
        if (!isGpsEnabled(activity)) {
            Activity act = activity;
            act.runOnUiThread(new ContextTask(act) {
                @Override
                public void run_try(Context context) throws Exception {
                    coordText.setText(gpsOffText);
                }
            });
        }
        GpsStatusImageView image = gpsStatusImage;
        if (image.getVisibility() == View.INVISIBLE || image.getVisibility() == View.GONE) {
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first statement only fetches the map and discards it. A NullPointerException is thrown
     * there if the application has no map control.
     */
    public void onProviderEnabled(String provider) {
        MapzoneApplication.getInstance().getMapControl().getGeoMap();
        LocationManager locationmanager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // 网络定位可用时，把"未开启定位"提示改为"未定位"
        if (null != locationmanager) {
            // Only the "network" provider is checked. The text switches to the not-located message
            // only while it still shows gpsOffText exactly, so a real coordinate display is never
            // overwritten.
            if (locationmanager.isProviderEnabled("network")) {
                if (coordText.getText().toString().equals(gpsOffText)) {
                    coordText.setText("未定位");
                }
            }
        }
        this.invalidate();
    }

    /**
     * Caches the satellite state read later by updateCoordinateText, which prints "(fixed/total)".
     * For example, satellitesFixed 7 with 12 satellites reported gives "(7/12)".
     */
    public void onSatellitesUpdated(int satellitesUsed, int satellitesFixed) {
        if (!isGpsEnabled(activity)) {
            Activity act = activity;
            act.runOnUiThread(new ContextTask(act) {
                @Override
                public void run_try(Context context) throws Exception {
                    coordText.setText(gpsOffText);
                }
            });
        } else {
            fixedSatelliteCount = satellitesFixed;
            // The list is rebuilt from the bound service's GPS status on every call. This needs
            // setLocationService to have run; otherwise getBoundService returns null.
            Iterable<GpsSatellite> satellites = getBoundService().getGpsStatus().getSatellites();
            satelliteList = new ArrayList<GpsSatellite>();
            for (GpsSatellite satellite : satellites) {
                satelliteList.add(satellite);
            }
            // Shows a locating message when no satellite is fixed or none is reported at all.
            // Unlike the branch above, it sets the text directly instead of posting it.
            if (satellitesFixed == 0 || satelliteList.size() == 0) {
                coordText.setText("定位中...");
                coordText.invalidate();
            }

        }
        this.invalidate();
    }

    // 是否开启GPS
    public boolean isGpsEnabled(Context context) {
        // Delegates to AppFlags.isGpsOpen. Every GPS callback here checks this first to decide
        // whether to show gpsOffText.
        return AppFlags.isGpsOpen(context);
    }

    private int fixedSatelliteCount;
    private List<GpsSatellite> satelliteList;

    /**
     * Returns the service given to setLocationService, or null before that call.
     */
    private LocationService getBoundService() {
        return locationService;
    }

    public void onLocationChanged(Location location) {
        // A null location only resets the text and returns early, so firstFix and the signal icon
        // stay unchanged.
        if (null == location) {
            this.coordText.setText("未定位");
            return;
        }
        GeoMap geoMap = MapzoneApplication.getInstance().getMapControl().getGeoMap();
        updateCoordinateText(location, geoMap);

        // On the first fix the icon gets strength 2, unless both latitude and longitude are
        // exactly 0. In that case firstFix is still cleared, so later fixes never raise it from
        // here.
        if (firstFix) {
            firstFix = false;
            if (!(location.getLatitude() == 0 && location.getLongitude() == 0)) {
                gpsStatusImage.setSignalStrength(1 + 1);
            }
        }
        this.invalidate();
    }

    // 更改坐标显示格式
    public static String formatCoordinate(String coord, int style) {
        // Converts decimal-degree text to degree-minute (style 2) or degree-minute-second (style
        // 3); any other style returns an empty string. The input needs a '.' because the parts are
        // split on it. For example, "116.5" with style 2 gives minutes 0.5*60=30, so the result is
        // "116°30′".
        String coordCopy = "";
        if (style == 2) {
            String degree = coord.split("\\.")[0];
            String min = "0." + coord.split("\\.")[1];
            Double minDouble = Double.parseDouble(min);
            Double mmDouble = minDouble * 60;
            DecimalFormat df = new DecimalFormat(".#####");
            String mmString = df.format(mmDouble);
            coordCopy = degree + "°" + mmString + "′";
            return coordCopy;
        }

        // For seconds, the minute product is turned into text and split again. For example,
        // "116.515625" gives 0.515625*60=30.9375, so the minutes are "30", and 0.9375*60=56.25
        // gives "116°30′56.25″". The DecimalFormat patterns use the default locale's separator.
        if (style == 3) {
            String degree = coord.split("\\.")[0];
            String min = "0." + coord.split("\\.")[1];
            Double minDouble = Double.parseDouble(min);
            String minStr = minDouble * 60 + "";
            Double secDouble = Double.parseDouble("0." + minStr.split("\\.")[1]) * 60;

            DecimalFormat df = new DecimalFormat(".####");
            String secStr = df.format(secDouble);
            coordCopy = degree + "°" + minStr.split("\\.")[0] + "′" + secStr + "″";
            return coordCopy;
        }

        return coordCopy;
    }

    /**
     * Filled at the end of the constructor. updateCoordinateText compares its widthPixels with the
     * measured text width to choose a one-line or two-line layout.
     */
    private DisplayMetrics displayMetrics;

    // 选择显示哪一种格式
    private SafeClickListener styleClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            // The three style rows apply to the target named by currentMode. They set both style
            // fields, update the label, mark the target as changed so it shows a template until
            // saveSettings runs, and close the format dialog.
            if (id == R.id.coordinatestyle1) {
                styleRadio1.setChecked(true);
                styleRadio2.setChecked(false);
                styleRadio3.setChecked(false);
                if (currentMode.equals("GNSS")) {
                    gpsStyle = 1;
                    gpsCoordStyle = 1;
                    gpsStyleText.setText(formatDegrees);
                    gpsChanged = true;
                } else if (currentMode.equals("CURRENTPROJECT")) {
                    shadowStyle = 1;
                    shadowCoordStyle = 1;
                    shadowStyleText.setText(formatDegrees);
                    shadowChanged = true;
                } else if (currentMode.equals("CENTERPOINT")) {
                    centerStyle = 1;
                    centerCoordStyle = 1;
                    centerStyleText.setText(formatDegrees);
                    centerChanged = true;
                    // The center strip shows a zero-filled template right away, matching the
                    // placeholders used by saveSettings and refreshCenterText while centerChanged
                    // is set.
                    centerText.setText("中  心 : 000.0000000,00.0000000");
                }
                styleDialog.dismiss();
            } else if (id == R.id.coordinatestyle2) {
                styleRadio2.setChecked(true);
                styleRadio1.setChecked(false);
                styleRadio3.setChecked(false);
                if (currentMode.equals("GNSS")) {
                    gpsStyle = 2;
                    gpsCoordStyle = 2;
                    gpsStyleText.setText(formatDegMin);
                    gpsChanged = true;
                } else if (currentMode.equals("CURRENTPROJECT")) {
                    shadowStyle = 2;
                    shadowCoordStyle = 2;
                    shadowStyleText.setText(formatDegMin);
                    shadowChanged = true;
                } else if (currentMode.equals("CENTERPOINT")) {
                    centerStyle = 2;
                    centerCoordStyle = 2;
                    centerStyleText.setText(formatDegMin);
                    centerChanged = true;
                    centerText.setText("中  心 : 000°00.00000′,00°00.00000′");
                }

                styleDialog.dismiss();
            } else if (id == R.id.coordinatestyle3) {
                styleRadio3.setChecked(true);
                styleRadio2.setChecked(false);
                styleRadio1.setChecked(false);
                if (currentMode.equals("GNSS")) {
                    gpsStyle = 3;
                    gpsCoordStyle = 3;
                    gpsStyleText.setText(formatDegMinSec);
                    gpsChanged = true;
                } else if (currentMode.equals("CURRENTPROJECT")) {
                    shadowStyle = 3;
                    shadowCoordStyle = 3;
                    shadowStyleText.setText(formatDegMinSec);
                    shadowChanged = true;
                } else if (currentMode.equals("CENTERPOINT")) {
                    centerStyle = 3;
                    centerCoordStyle = 3;
                    centerStyleText.setText(formatDegMinSec);
                    centerChanged = true;
                    centerText.setText("中  心 : 000°00′00.0000″,00°00′00.0000″");
                }

                styleDialog.dismiss();
            } else if (id == R.id.gpsstyleib || id == R.id.showsettinggpsmageview) {
                currentMode = "GNSS";
                showStyleDialog();
            } else if (id == R.id.centerpointstyleib || id == R.id.showsettingcenterpointimageview) {
                currentMode = "CENTERPOINT";
                showStyleDialog();
            } else if (id == R.id.shadowstyleib || id == R.id.showsettingshadowimageview) {
                currentMode = "CURRENTPROJECT";
                showStyleDialog();
            } else if (id == R.id.coordinatesetting || id == R.id.screencenter) {
                showSettingsDialog();
            } else if (id == R.id.showsettinggpscheckbox) {
                gpsChanged = true;
                showGpsCheck.setChecked(!showGpsCheck.isChecked());
                if (showGpsCheck.isChecked()) { //对应checkbox的勾选与否判断gps视图的显示
                    showGps = true;
                } else {
                    showGps = false;
                }
            } else if (id == R.id.shadowcheckbox) {
                shadowChanged = true;
                showShadowCheck.setChecked(!showShadowCheck.isChecked());
                if (showShadowCheck.isChecked()) { //对应checkbox的勾选与否判断投影视图的显示
                    showShadow = true;
                } else {
                    showShadow = false;
                }
            } else if (id == R.id.centerpointcheckbox) {
                // The center row applies visibility immediately instead of waiting for
                // saveSettings, and it does not set centerChanged.
                showCenterCheck.setChecked(!showCenterCheck.isChecked());
                if (showCenterCheck.isChecked()) { //对应checkbox的勾选与否判断中心点视图的显示
                    showCenter = true;
                    centerText.setText("中  心 : 000.0000000,00.0000000");
                    centerText.setVisibility(View.VISIBLE);
                } else {
                    showCenter = false;
                    centerText.setVisibility(View.GONE);
                }
            }
            //对应checkbox的勾选与否判断显示
            else if (id == R.id.gaocheng) {
                altitudeChanged = true;
                showAltitudeCheck.setChecked(!showAltitudeCheck.isChecked());
                if (showAltitudeCheck.isChecked()) {
                    showAltitude = true;
                } else {
                    showAltitude = false;
                }
            } else if (id == R.id.jingdu) {
                longitudeChanged = true;
                showLongitudeCheck.setChecked(!showLongitudeCheck.isChecked());
                if (showLongitudeCheck.isChecked()) {
                    showLongitude = true;
                } else {
                    showLongitude = false;
                }
            } else if (id == R.id.satellite) {
                satelliteChanged = true;
                satelliteCheck.setChecked(!satelliteCheck.isChecked());
                showSatellite = satelliteCheck.isChecked();
            } else if (id == R.id.sudu) {
                speedChanged = true;
                speedCheck.setChecked(!speedCheck.isChecked());
                showSpeed = speedCheck.isChecked();
            } else if (id == R.id.ib_opengps) {
                // When location is off, the system location settings open; otherwise
                // GpsControlActivity is started.
                boolean isGpsEnabled = isGpsEnabled(getContext());
                if (!isGpsEnabled) {
                    openLocationSettings(getContext());
                } else {
                    openActivity(GpsControlActivity.class);
                }
            } else if (id == R.id.coordinatecontent || id == R.id.showsettingtouyingmageview) {
                CoordinateSelectDialog coordinateDialog = new CoordinateSelectDialog(getContext());
                coordinateDialog.showDialog();
                coordinateDialog.setOnCoordinateSelectedListener(new CoordinateSelectDialog.OnCoordinateSelectedListener() {
                    @Override
                    public void onCoordinateSelected(CoordinateSystem system) {
                        shadowCoordText.setText(system.getName());
                        shadowSystem = system;
                        shadowGeographic = shadowSystem.isGeographic();
                        shadowLocked = shadowSystem.isLocked();
                        if (!shadowGeographic) {
                            shadowLayout.setVisibility(View.VISIBLE);
                            shadowStyleMode = 1;
                            shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                            shadowStyleGroup.setVisibility(View.INVISIBLE);
                        }
                        // A locked system also disables the shadow checkbox and row and greys the
                        // row. These stay non-clickable for this dialog instance, because no
                        // branch here makes them clickable again.
                        if (shadowLocked) {
                            shadowLayout.setVisibility(View.VISIBLE);
                            showShadowCheck.setClickable(false);
                            shadowLayout.setClickable(false);
                            shadowLayout.setBackgroundColor(Color.GRAY);
                            shadowStyleMode = 2;
                            shadowStyleGroup.setVisibility(View.INVISIBLE);
                        }
                        if (shadowGeographic && !shadowLocked) {
                            shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                            shadowLayout.setVisibility(View.VISIBLE);
                            shadowStyleLayout.setVisibility(View.VISIBLE);
                            shadowStyleMode = 3;
                            shadowStyleGroup.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } else if (id == R.id.centercoordinatecontent || id == R.id.showsettingcentermageview) {
                CoordinateSelectDialog coordinateDialog = new CoordinateSelectDialog(getContext());
                coordinateDialog.showDialog();
                coordinateDialog.setOnCoordinateSelectedListener(new CoordinateSelectDialog.OnCoordinateSelectedListener() {
                    @Override
                    public void onCoordinateSelected(CoordinateSystem system) {
                        centerCoordText.setText(system.getName());
                        centerSystem = system;
                        shadowGeographic = centerSystem.isGeographic();
                        // 地理坐标系
                        if (shadowGeographic) {
                            centerStyleGroup.setVisibility(View.VISIBLE);
                        } else {
                            centerStyleGroup.setVisibility(View.INVISIBLE);
                            centerCoordStyle = -1;
                        }
                    }
                });
            } else if (id == R.id.showsettingprojectmaptv) {
                // After confirmation, the project map's coordinate system is applied to both the
                // projection and the center. The steps repeat the two picker callbacks in
                // sequence, so the same mode rules hold.
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(CoordinateTopView.this.getContext());
                builder.setTitle("提示");
                builder.setMessage("是否将投影与中心点的坐标系设置为当前工程文档的坐标系");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoordinateSystem coordinateSystem = MapzoneApplication.getInstance().getGeoMap()
                                .getCoordinateSystem();
                        shadowCoordText.setText(coordinateSystem.getName());
                        shadowSystem = coordinateSystem;
                        shadowGeographic = shadowSystem.isGeographic();
                        shadowLocked = shadowSystem.isLocked();
                        if (!shadowGeographic) {
                            shadowLayout.setVisibility(View.VISIBLE);
                            shadowStyleMode = 1;
                            shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                            shadowStyleGroup.setVisibility(View.INVISIBLE);
                        }
                        if (shadowLocked) {
                            shadowLayout.setVisibility(View.VISIBLE);
                            showShadowCheck.setClickable(false);
                            shadowLayout.setClickable(false);
                            shadowLayout.setBackgroundColor(Color.GRAY);
                            shadowStyleMode = 2;
                            shadowStyleGroup.setVisibility(View.INVISIBLE);
                        }
                        if (shadowGeographic && !shadowLocked) {
                            shadowLayout.setBackgroundColor(Color.TRANSPARENT);
                            shadowLayout.setVisibility(View.VISIBLE);
                            shadowStyleLayout.setVisibility(View.VISIBLE);
                            shadowStyleMode = 3;
                            shadowStyleGroup.setVisibility(View.VISIBLE);
                        }

                        centerCoordText.setText(coordinateSystem.getName());
                        centerSystem = coordinateSystem;
                        // This reuses shadowGeographic for the center test, so after this step the
                        // flag describes the center system, not the projection system.
                        shadowGeographic = centerSystem.isGeographic();
                        // 地理坐标系
                        if (shadowGeographic) {
                            centerStyleGroup.setVisibility(View.VISIBLE);
                        } else {
                            centerStyleGroup.setVisibility(View.INVISIBLE);
                            centerCoordStyle = -1;
                        }

                    }
                });
                builder.create().show();
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void showSettingsDialog() {
        if (!sCoordinateSettingEnabled) {
            return;
        }
        View layout = View.inflate(getContext(), R.layout.coordinatesetting, null);

        LinearLayout gpsCoordinateLayout = (LinearLayout) layout.findViewById(R.id.showsettinggpscheckbox);//显示GPS选项
        showGpsCheck = (CheckBox) layout.findViewById(R.id.isshowgps);

        // 坐标格式
        shadowStyleGroup = (LinearLayout) layout.findViewById(R.id.showsettingtycoorstyle);
        centerStyleGroup = (LinearLayout) layout.findViewById(R.id.showsettingcpcoorstyle);

        LinearLayout projectMapLayout = (LinearLayout) layout.findViewById(R.id.shadowcheckbox);
        shadowLayout = projectMapLayout;

        LinearLayout centerPointLayout = (LinearLayout) layout.findViewById(R.id.currentscreencenter);//中心点布局

        LinearLayout altitudeLayout = (LinearLayout) layout.findViewById(R.id.gaocheng);//海拔


        LinearLayout longitudeLayout = (LinearLayout) layout.findViewById(R.id.jingdu);//精度
        LinearLayout satelliteNumLayout = (LinearLayout) layout.findViewById(R.id.satellite);  //卫星
        LinearLayout speedLayout = (LinearLayout) layout.findViewById(R.id.sudu);//速度

        shadowCoordText = (ForcedTextView) layout.findViewById(R.id.coordinatecontent);//投影坐标系标题
        centerCoordText = (ForcedTextView) layout.findViewById(R.id.centercoordinatecontent);//中心点坐标系标题
        ImageView shadowImageView = (ImageView) layout.findViewById(R.id.showsettingshadowimageview);//投影显示格式按钮

        ImageView centerImageView = (ImageView) layout.findViewById(R.id.showsettingcenterpointimageview);//中心点显示格式按钮

        TextView projectMap = (TextView) layout.findViewById(R.id.showsettingprojectmaptv);
        projectMap.setOnClickListener(styleClickListener);

        // The project-map shortcut only appears when the map has a coordinate system. Its tap is
        // handled by the listener branch that copies that system to both targets.
        CoordinateSystem currentProjectSystem = MapzoneApplication.getInstance().getGeoMap()
                .getCoordinateSystem();
        if (currentProjectSystem != null) {
            projectMap.setVisibility(View.VISIBLE);
            projectMap.setText("当前工程坐标系: \n" + currentProjectSystem.getName());
        } else {
            projectMap.setVisibility(View.GONE);
        }
        //为各个选项添加点击事件
        gpsCoordinateLayout.setOnClickListener(styleClickListener);
        projectMapLayout.setOnClickListener(styleClickListener);
        centerPointLayout.setOnClickListener(styleClickListener);
        altitudeLayout.setOnClickListener(styleClickListener);
        longitudeLayout.setOnClickListener(styleClickListener);
        satelliteNumLayout.setOnClickListener(styleClickListener);
        speedLayout.setOnClickListener(styleClickListener);
        shadowCoordText.setOnClickListener(styleClickListener);
        centerCoordText.setOnClickListener(styleClickListener);
        shadowImageView.setOnClickListener(styleClickListener);
        centerImageView.setOnClickListener(styleClickListener);

        showShadowCheck = (CheckBox) layout.findViewById(R.id.isshowtouying);

        shadowStyleLayout = (LinearLayout) layout.findViewById(R.id.shadowstylell);

        LinearLayout shadowText = (LinearLayout) layout.findViewById(R.id.centerpointstylell);

        final MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        shadowCoordText.setVisibility(View.VISIBLE);
        // Resolves the projection system in order: the stored or picked system, then the map's
        // system, then the spatial reference of the first layer, which is cast to FeatureLayer.
        // When there are no layers, the labels keep their layout defaults.
        if (shadowSystem == null) {
            shadowSystem = mapControl.getGeoMap().getCoordinateSystem();
            if (shadowSystem == null) {

                if (mapControl.getGeoMap().getLayers() == null
                        || mapControl.getGeoMap().getLayers().isEmpty()) {

                } else {
                    FeatureLayer featureLayer = (FeatureLayer) mapControl.getGeoMap().getLayers().get(0);
                    shadowSystem = featureLayer.getSpatialReference();
                    shadowCoordText.setText(shadowSystem.getName());
                    // The center system defaults to the projection system whenever it has not been
                    // set yet, so both labels show a name.
                    if (centerSystem == null)
                        centerSystem = shadowSystem;
                    centerCoordText.setText(centerSystem.getName());
                    shadowGeographic = shadowSystem.isGeographic();
                }
            } else {

                if (centerSystem == null)
                    centerSystem = shadowSystem;
                shadowCoordText.setVisibility(View.VISIBLE);
                shadowCoordText.setText(shadowSystem.getName());
                centerCoordText.setText(centerSystem.getName());
                shadowGeographic = shadowSystem.isGeographic();
                shadowLocked = shadowSystem.isLocked();

            }
        } else {
            if (centerSystem == null)
                centerSystem = shadowSystem;
            shadowCoordText.setText(shadowSystem.getName());
            centerCoordText.setText(centerSystem.getName());
            shadowGeographic = shadowSystem.isGeographic();
            shadowLocked = shadowSystem.isLocked();
        }
        // Same three-step mode rule as the pickers. Here the non-geographic step only sets mode 1
        // and does not touch the background or the format group.
        if (!shadowGeographic) {
            shadowLayout.setVisibility(View.VISIBLE);
            shadowStyleMode = 1;
        }
        if (shadowLocked) {
            shadowLayout.setVisibility(View.VISIBLE);
            showShadowCheck.setClickable(false);
            shadowLayout.setClickable(false);
            shadowLayout.setBackgroundColor(Color.GRAY);
            shadowStyleMode = 2;
            shadowStyleGroup.setVisibility(View.INVISIBLE);
        }
        if (shadowGeographic && !shadowLocked) {
            shadowLayout.setVisibility(View.VISIBLE);
            shadowStyleLayout.setVisibility(View.VISIBLE);
            shadowStyleMode = 3;
            shadowStyleGroup.setVisibility(View.VISIBLE);
        }

        // A projected center system hides its format group and sets the -1 marker that
        // saveSettings later resets to 1.
        if (null != centerSystem) {
            if (centerSystem.isGeographic()) {
                centerStyleGroup.setVisibility(View.VISIBLE);
            } else {
                centerStyleGroup.setVisibility(View.INVISIBLE);
                centerCoordStyle = -1;
            }
        }

        showAltitudeCheck = (CheckBox) layout.findViewById(R.id.isshowgaocheng);

        showLongitudeCheck = (CheckBox) layout.findViewById(R.id.isshowjingdu);

        satelliteCheck = (CheckBox) layout.findViewById(R.id.isshowsatellite);

        speedCheck = (CheckBox) layout.findViewById(R.id.isshowsudu);

        showCenterCheck = (CheckBox) layout.findViewById(R.id.isshowcenter);

        LinearLayout centerCheck = (LinearLayout) layout.findViewById(R.id.centerpointcheckbox);

        centerCheck.setOnClickListener(styleClickListener);

        // The checkboxes start unchecked in the layout, so only true flags need restoring.
        if (showGps) {
            showGpsCheck.setChecked(true);
        }

        if (showShadow) {
            showShadowCheck.setChecked(true);
        }

        if (showAltitude) {
            showAltitudeCheck.setChecked(true);
        }

        if (showLongitude) {
            showLongitudeCheck.setChecked(true);
        }

        if (showCenter) {
            showCenterCheck.setChecked(true);
        }

        if (showSatellite) {
            satelliteCheck.setChecked(true);
        }

        if (showSpeed) {
            speedCheck.setChecked(true);
        }

        gpsStyleText = (TextView) layout.findViewById(R.id.gpsstyleib);
        ImageView gpsImageView = (ImageView) layout.findViewById(R.id.showsettinggpsmageview);

        shadowStyleText = (TextView) layout.findViewById(R.id.shadowstyleib);
        ImageView shadowImageView_ = (ImageView) layout.findViewById(R.id.showsettingtouyingmageview);

        gpsStyleText.setOnClickListener(styleClickListener);
        gpsImageView.setOnClickListener(styleClickListener);

        // The labels mirror the stored styles. A value outside 1 to 3 leaves the layout's default
        // text.
        if (gpsStyle == 1) {
            gpsStyleText.setText(formatDegrees);
        } else if (gpsStyle == 2) {
            gpsStyleText.setText(formatDegMin);
        } else if (gpsStyle == 3) {
            gpsStyleText.setText(formatDegMinSec);
        }

        if (shadowStyle == 1) {
            shadowStyleText.setText(formatDegrees);
        } else if (shadowStyle == 2) {
            shadowStyleText.setText(formatDegMin);
        } else if (shadowStyle == 3) {
            shadowStyleText.setText(formatDegMinSec);
        }

        shadowStyleText.setOnClickListener(styleClickListener);
        shadowImageView_.setOnClickListener(styleClickListener);

        centerStyleText = (TextView) layout.findViewById(R.id.centerpointstyleib);
        ImageView centerImageView_ = (ImageView) layout.findViewById(R.id.showsettingcentermageview);

        centerImageView_.setOnClickListener(styleClickListener);
        centerStyleText.setOnClickListener(styleClickListener);

        if (centerStyle == 1) {
            centerStyleText.setText(formatDegrees);
        } else if (centerStyle == 2) {
            centerStyleText.setText(formatDegMin);
        } else if (centerStyle == 3) {
            centerStyleText.setText(formatDegMinSec);
        }

        new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog p2) {
                saveSettings();
            }
        };

        // saveSettings runs only from the button labelled 确定. Tapping 取消 or cancelling leaves the
        // fields and changed flags as the listener left them.
        AlertDialog dlg = new AlertDialog.Builder(getContext()).setTitle("实时信息显示设置")
                .setView(layout).setCancelable(true).setPositiveButton("取消", null)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        saveSettings();
                    }
                }).create();
        settingsDialog = dlg;
        dlg.show();
    }

    private void showStyleDialog() {
        // Each call inflates new radio buttons. Their initial check comes from the style of the
        // target named by currentMode, and taps on the three rows go to the shared listener, which
        // dismisses styleDialog.
        View layout = View.inflate(this.getContext(), R.layout.coordinatestyleselect, null);
        RelativeLayout coordinateStyle1 = (RelativeLayout) layout.findViewById(R.id.coordinatestyle1);

        RelativeLayout coordinateStyle2 = (RelativeLayout) layout.findViewById(R.id.coordinatestyle2);

        RelativeLayout coordinateStyle3 = (RelativeLayout) layout.findViewById(R.id.coordinatestyle3);

        styleRadio1 = (RadioButton) layout.findViewById(R.id.style1);
        styleRadio2 = (RadioButton) layout.findViewById(R.id.style2);
        styleRadio3 = (RadioButton) layout.findViewById(R.id.style3);

        if (currentMode.equals("GNSS")) {
            if (gpsStyle == 1) {
                styleRadio1.setChecked(true);
            } else if (gpsStyle == 2) {
                styleRadio2.setChecked(true);
            } else if (gpsStyle == 3) {
                styleRadio3.setChecked(true);
            }
        } else if (currentMode.equals("CURRENTPROJECT")) {
            if (shadowStyle == 1) {
                styleRadio1.setChecked(true);
            } else if (shadowStyle == 2) {
                styleRadio2.setChecked(true);
            } else if (shadowStyle == 3) {
                styleRadio3.setChecked(true);
            }
        } else if (currentMode.equals("CENTERPOINT")) {
            if (centerStyle == 1) {
                styleRadio1.setChecked(true);
            } else if (centerStyle == 2) {
                styleRadio2.setChecked(true);
            } else if (centerStyle == 3) {
                styleRadio3.setChecked(true);
            }
        }

        coordinateStyle1.setOnClickListener(styleClickListener);
        coordinateStyle2.setOnClickListener(styleClickListener);
        coordinateStyle3.setOnClickListener(styleClickListener);

        AlertDialog dlg = new AlertDialog.Builder(this.getContext()).setTitle(AppConfig.appName)
                .setView(layout).create();
        styleDialog = dlg;
        dlg.show();

    }

    public void openActivity(Class<?> cls) {
        // Starts the activity from this view's Context, which is the hosting BaseMainActivity, so
        // no new-task flag is added.
        Intent intent = new Intent(getContext(), cls);
        getContext().startActivity(intent);
    }

    //保存设置
    private void saveSettings() {
        // When both the GNSS and projection boxes are unchecked, showGps is forced on so the strip
        // still has a coordinate line.
        if (showGpsCheck.isChecked() == false && showShadowCheck.isChecked() == false) {
            showGps = true;
        }
        // All changed flags are cleared before any formatting, so the strip goes back to live
        // values. This also means the centerChanged branches further down never run from here.
        gpsChanged = false;
        shadowChanged = false;
        altitudeChanged = false;
        longitudeChanged = false;
        satelliteChanged = false;
        speedChanged = false;
        centerChanged = false;


        if (showCenterCheck.isChecked()) {
            showCenter = true;
            centerText.setVisibility(View.VISIBLE);
            // A null result ends the method here, so the dialog dismissal and the stored settings
            // below are skipped for this save.
            String[] coords = getAndSetScreenCenter();
            if (coords == null) {
                return;
            }
            if (coords.length == 2) {

                String centerLat = coords[0];
                String centerLng = coords[1];

                if (showCenter) {
                    // The -1 marker for a projected center is turned into style 1, so projected
                    // values go through the plain decimal pattern first.
                    if (centerCoordStyle == -1) {
                        centerCoordStyle = 1;
                    }
                    if (centerCoordStyle == 1) {
                        if (centerChanged) {
                            centerLng = "000.0000000";
                            centerLat = "00.0000000";
                        } else {
                            DecimalFormat df1 = new DecimalFormat(".#######");
                            centerLng = df1.format(Double.parseDouble(centerLng));
                            centerLat = df1.format(Double.parseDouble(centerLat));
                        }
                    } else if (centerCoordStyle == 2) {
                        if (centerChanged) {
                            centerLng = "000°00.00000′";
                            centerLat = "00°00.00000′";
                        } else {
                            centerLng = formatCoordinate(centerLng, 2);
                            centerLat = formatCoordinate(centerLat, 2);
                        }
                    } else if (centerCoordStyle == 3) {
                        if (centerChanged) {
                            centerLng = "000°00′00.0000″";
                            centerLat = "00°00′00.0000″";
                        } else {
                            centerLng = formatCoordinate(centerLng, 3);
                            centerLat = formatCoordinate(centerLat, 3);
                        }
                    }
                }
                // Projected center values are parsed again and cut to two decimals. For example,
                // "4321987.654321" becomes "4321987.65"; the text must still be a plain number at
                // this point.
                if (!centerSystem.isGeographic()) {
                    DecimalFormat df = new DecimalFormat(".##");
                    centerLng = df.format(Double.parseDouble(centerLng));
                    centerLat = df.format(Double.parseDouble(centerLat));
                }
                centerText.setText("中  心 : " + centerLat + "," + centerLng);
                centerText.setVisibility(View.VISIBLE);
            }
        } else {
            showCenter = false;
            centerText.setVisibility(View.GONE);
        }

        this.settingsDialog.dismiss();
        // Stored as key:value pairs joined by ';', for example
        // "selectGPS:2;...;isshowtouying:true". loadSettings splits on the same separators and
        // reads the same key names.
        AppSettings.getInstance()
                .setString("TOPCOORDINATESETTING",
                        "selectGPS:" + gpsStyle + ";selectShadow:" + shadowStyle +
                                ";selectCenterPoint:" + centerStyle //选择的样式对应上面的1，2，3
                                + ";gpsCoordinateStyle:" + gpsCoordStyle
                                + ";" + "shadowCoordinateStyle:" + shadowCoordStyle //各个坐标的显示格式，1，2，3
                                + ";" + "centerPointCoordinateStyle:" + centerCoordStyle
                                + ";" + "isshowgps:" + showGps + //对应checkbox是否勾选，显示各个视图
                                ";" + "isshowgaocheng:" + showAltitude + ";" + "isshowjingdu:" + showLongitude
                                + ";" + "isshowcenter:" + showCenter + ";" + "isshowsatellite:" + showSatellite
                                + ";" + "isshowsudu:" + showSpeed + ";" + "shadowstyle:" + shadowStyleMode
                                + ";" + "isshowtouying:" + showShadow);
        // Systems are stored by code only when present. A code of 0 is treated as absent by
        // loadSettings.
        if (null != shadowSystem) {
            AppSettings.getInstance().setInt("TOPCOORDINATSHADOWSYSTEM", shadowSystem.getCode());
        }
        if (null != centerSystem) {
            AppSettings.getInstance().setInt("TOPCOORDINATCENTERSYSTEM", centerSystem.getCode());
        }
    }

    //读取设置
    private void loadSettings() {

        // Each ';' entry is split on ':', and the first two parts become key and value. Unknown
        // keys are ignored. For example, "selectGPS:3;isshowgps:true" sets gpsStyle to 3 and
        // showGps to true, leaving every other field at its default.
        String coorSetting = AppSettings.getInstance().getPreferenceString("TOPCOORDINATESETTING");

        if (!TextUtils.isEmpty(coorSetting)) {
            String[] coor = coorSetting.split(";");
            for (int i = 0; i < coor.length; i++) {
                String[] current = coor[i].split(":");
                String key = current[0];
                String value = current[1];

                if (key.equals("selectGPS")) {
                    gpsStyle = Integer.parseInt(value);
                } else if (key.equals("selectShadow")) {
                    shadowStyle = Integer.parseInt(value);
                } else if (key.equals("selectCenterPoint")) {
                    centerStyle = Integer.parseInt(value);
                } else if (key.equals("gpsCoordinateStyle")) {
                    gpsCoordStyle = Integer.parseInt(value);
                } else if (key.equals("shadowCoordinateStyle")) {
                    shadowCoordStyle = Integer.parseInt(value);
                } else if (key.equals("centerPointCoordinateStyle")) {
                    centerCoordStyle = Integer.parseInt(value);
                } else if (key.equals("isshowgps")) {
                    showGps = Boolean.parseBoolean(value);
                } else if (key.equals("isshowtouying")) {
                    showShadow = Boolean.parseBoolean(value);
                } else if (key.equals("isshowgaocheng")) {
                    showAltitude = Boolean.parseBoolean(value);
                } else if (key.equals("isshowjingdu")) {
                    showLongitude = Boolean.parseBoolean(value);
                } else if (key.equals("isshowcenter")) {
                    showCenter = Boolean.parseBoolean(value);
                } else if (key.equals("isshowsatellite")) {
                    showSatellite = Boolean.parseBoolean(value);
                } else if (key.equals("isshowsudu")) {
                    showSpeed = Boolean.parseBoolean(value);
                } else if (key.equals("shadowstyle")) {
                    shadowStyleMode = Integer.parseInt(value);
                }
            }
        }
        // 0 is the default returned when nothing is stored, and only a non-zero code is turned
        // into a system. Note that the center lookup below is also guarded by shadowCode.
        int shadowCode = AppSettings.getInstance().getInt("TOPCOORDINATSHADOWSYSTEM", 0);
        if (shadowCode != 0) {
            shadowSystem = CoordinateSystem.fromCode(shadowCode);
        }
        int centerCode = AppSettings.getInstance().getInt("TOPCOORDINATCENTERSYSTEM", 0);
        if (shadowCode != 0) {
            centerSystem = CoordinateSystem.fromCode(centerCode);
        }
    }


    private void updateCoordinateText(Location location, final GeoMap geoMap) {
        if (null == location) {
            return;
        }
        //投影坐标展示及转换
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        // Locale.US keeps '.' in the degree text because it is parsed and split on '.' later. Six
        // decimals are kept, for example 116.3974 becomes "116.397400". Altitude uses "#.00", so
        // 12.3 becomes "12.30".
        DecimalFormat degreeFormat = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        DecimalFormat accuracyFormat = new DecimalFormat("0.00");

        //gps经纬度实际值
        String longitudeTrue1 = degreeFormat.format(location.getLongitude());
        String latitudeTrue1 = degreeFormat.format(location.getLatitude());
        String altitudeTrue1 = decimalFormat.format(location.getAltitude());

        // displayText is rebuilt from scratch on every fix, and the field is what the UI-thread
        // task below reads.
        this.displayText = "";
        if (showShadow) // 选择了投影显示
        {
            String longitudeTrue = degreeFormat.format(location.getLongitude());
            String latitudeTrue = degreeFormat.format(location.getLatitude());
            // In mode 1 the WGS84 fix (longitude as X, latitude as Y) is transformed into
            // shadowSystem. The result keeps two decimals, or seven when that system is
            // geographic.
            if (shadowStyleMode == 1) {
                if (shadowChanged) {
                    this.displayText = "投  影 : 00000000.00,0000000.00";
                } else {
                    if (null == this.shadowSystem) {
                        shadowSystem = geoMap.getCoordinateSystem();
                    }
                    // 定位坐标为WGS84
                    GeoPoint sourcePoint = new GeoPoint(CoordinateSystem.getWgs84(), Double.parseDouble(longitudeTrue),
                            Double.parseDouble(latitudeTrue));
                    GeoPoint targetPoint = new GeoPoint(shadowSystem, 0, 0);

                    DecimalFormat df_ = new DecimalFormat(".##");
                    if (shadowSystem.isGeographic()) {
                        df_ = new DecimalFormat(".#######");
                    }
                    CoordinateSystem.transform(sourcePoint, targetPoint);
                    this.displayText = "投  影 : " + df_.format(targetPoint.getX()) + "," + df_
                            .format(targetPoint.getY());
                }
            }

            // Modes 2 and 3 skip the transform and format the WGS84 degrees directly in the chosen
            // style. The line is printed longitude first, then latitude.
            if (shadowStyleMode == 3 || shadowStyleMode == 2) {
                if (this.shadowCoordStyle == 1) {
                    if (shadowChanged) {
                        latitudeTrue = "000.0000000";
                        longitudeTrue = "00.0000000";
                    } else {
                        DecimalFormat df1 = new DecimalFormat(".#######");
                        latitudeTrue = df1.format(Double.parseDouble(latitudeTrue));
                        longitudeTrue = df1.format(Double.parseDouble(longitudeTrue));
                    }
                } else if (this.shadowCoordStyle == 2) {
                    if (shadowChanged) {
                        latitudeTrue = "000°00.00000′";
                        longitudeTrue = "00°00.00000′";
                    } else {
                        latitudeTrue = formatCoordinate(latitudeTrue, 2);
                        longitudeTrue = formatCoordinate(longitudeTrue, 2);
                    }
                } else if (shadowCoordStyle == 3) {
                    if (shadowChanged) {
                        latitudeTrue = "000°00′00.0000″";
                        longitudeTrue = "00°00′00.0000″";
                    } else {
                        latitudeTrue = formatCoordinate(latitudeTrue, 3);
                        longitudeTrue = formatCoordinate(longitudeTrue, 3);
                    }
                }

                this.displayText = "投  影 : " + longitudeTrue + "," + latitudeTrue;
            }
        }

        // An off-screen TextView at size 12 measures the projection text alone. When the screen is
        // more than three times wider, the GNSS part is appended on the same line; for example, a
        // width of 300 on a 1080 screen passes because 1080 > 900.
        TextView tv = new TextView(activity);
        tv.setTextSize(12);
        tv.setText(displayText);
        int w_spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h_spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        tv.measure(w_spec, h_spec);
        int width = tv.getMeasuredWidth();
        int screenWidth = displayMetrics.widthPixels;
        // 屏幕足够宽时GNSS坐标与投影坐标显示在同一行
        if (screenWidth > width * 3) {
            // GNSS degrees are shown in the geographic system of the project map. A projected map
            // system is replaced by its geographic counterpart, and if that is null the WGS84
            // values are kept unchanged.
            CoordinateSystem gpsSystem = MapzoneApplication.getInstance().getGeoMap().getCoordinateSystem();
            CoordinateSystem wgs84 = CoordinateSystem.getWgs84();
            // 若当前坐标系不是地理坐标系，则取其对应的地理坐标系
            if (!gpsSystem.isGeographic()) {
                gpsSystem = gpsSystem.getGeographicCrs();
            }
            if (gpsSystem != null) {
                GeoPoint sourPoit = new GeoPoint(wgs84, Double.parseDouble(longitudeTrue1),
                        Double.parseDouble(latitudeTrue1));
                GeoPoint targPoint = new GeoPoint(gpsSystem, 0, 0);

                CoordinateSystem.transform(sourPoit, targPoint);
                longitudeTrue1 = String.valueOf(targPoint.getX());
                latitudeTrue1 = String.valueOf(targPoint.getY());
            }
            // The values become Double.toString text here, so formatCoordinate gets a '.' to split
            // on. In style 1 they are cut to seven decimals.
            if (gpsCoordStyle == 1) {
                if (gpsChanged) {
                    latitudeTrue1 = "000.0000000";
                    longitudeTrue1 = "00.0000000";
                } else {
                    DecimalFormat df1 = new DecimalFormat(".#######");
                    latitudeTrue1 = df1.format(Double.parseDouble(latitudeTrue1));
                    longitudeTrue1 = df1.format(Double.parseDouble(longitudeTrue1));
                }
            } else if (gpsCoordStyle == 2) {
                if (gpsChanged) {
                    latitudeTrue1 = "000°00.00000′";
                    longitudeTrue1 = "00°00.00000′";
                } else {
                    latitudeTrue1 = formatCoordinate(latitudeTrue1, 2);
                    longitudeTrue1 = formatCoordinate(longitudeTrue1, 2);
                }
            } else if (gpsCoordStyle == 3) {
                if (gpsChanged) {
                    latitudeTrue1 = "000°00′00.0000″";
                    longitudeTrue1 = "00°00′00.0000″";
                } else {
                    latitudeTrue1 = formatCoordinate(latitudeTrue1, 3);
                    longitudeTrue1 = formatCoordinate(longitudeTrue1, 3);
                }
            }
            // The auto-fix label is shown only while GpsHelper reports an automatic fix. It is
            // hidden with INVISIBLE rather than GONE when GNSS is off, so it keeps its space.
            if (showGps) {
                if (null != locationService && null != locationService.getLocator()) {
                    displayText += "" + (shadowStyleMode == 2 ? "" : "");
                    if (GpsHelper.isAutoFixed()) {
                        alreadyFixedText.setVisibility(View.VISIBLE);
                        displayText += "  GNSS : " + longitudeTrue1 + "," + latitudeTrue1;
                    } else {
                        alreadyFixedText.setVisibility(View.GONE);
                        displayText += "  GNSS : " + longitudeTrue1 + "," + latitudeTrue1;
                    }
                }
            }
            if (!showGps) {
                alreadyFixedText.setVisibility(View.INVISIBLE);
            }

            // Each optional field below adds either a live value or a template, depending on its
            // changed flag. Whether it starts a new line or joins the previous one with three
            // spaces depends on which fields were already added.
            if (showAltitude) //显示海拔
            {
                if (altitudeChanged) {
                    displayText += "\n海  拔 : 00.000";
                } else {
                    displayText += "\n海  拔 : " + altitudeTrue1;
                }
            }
            if (showSpeed) //显示速度
            {
                if (speedChanged) {
                    if (showAltitude) {
                        displayText += "   速  度 : **km/h";
                    } else {
                        displayText += "\n速  度 : **km/h";
                    }

                } else {
                    if (showAltitude) {
                        // Speed is the raw float from Location.getSpeed, which Android reports in
                        // metres per second, printed with no unit text.
                        displayText += "   速  度 : " + location.getSpeed();
                    } else {
                        displayText += "\n速  度 : " + location.getSpeed();
                    }
                }
            }
            // When altitude and speed are both hidden, accuracy starts its own line; otherwise it
            // joins the altitude or speed line. "0.00" formats, for example, 3.456 as "3.46".
            if (!showAltitude && !showSpeed) {
                if (showLongitude) {
                    if (longitudeChanged) {
                        displayText += "\n精  度 : 00.00";
                    } else {
                        displayText += "\n精  度 : " + accuracyFormat.format(location.getAccuracy());
                    }
                }
            } else {
                if (showLongitude) {
                    if (longitudeChanged) {
                        displayText += "   精  度 : 00.00";
                    } else {
                        displayText += "   精  度 : " + accuracyFormat.format(location.getAccuracy());
                    }
                }
            }
            if (!showAltitude && !showSpeed) {
                if (showSatellite) {
                    if (satelliteChanged) {
                        if (showLongitude) {
                            displayText += "   卫  星 : (00/00)";
                        } else {
                            displayText += "\n卫  星 : (00/00)";
                        }
                    } else if (null != satelliteList) {
                        if (showLongitude) {
                            displayText += "   卫  星 : (" + fixedSatelliteCount + "/"
                                    + satelliteList.size() + ")";
                        } else {
                            displayText += "\n卫  星 : (" + fixedSatelliteCount + "/"
                                    + satelliteList.size() + ")";
                        }
                    }
                }
            } else {
                if (showSatellite) {
                    if (satelliteChanged) {
                        if (showLongitude) {
                            displayText += "   卫  星 : (00/00)";
                        } else {
                            displayText += "   卫  星 : (00/00)";
                        }
                    } else if (null != satelliteList) {
                        if (showLongitude) {
                            displayText += "   卫  星 : (" + fixedSatelliteCount + "/"
                                    + satelliteList.size() + ")";
                        } else {
                            displayText += "   卫  星 : (" + fixedSatelliteCount + "/"
                                    + satelliteList.size() + ")";
                        }
                    }
                }
            }

        } else {
            // Narrow-screen path. It uses the same GNSS conversion and formatting as above, but
            // puts GNSS on its own line unless shadowStyleMode is 2, and always starts accuracy on
            // a new line.
            CoordinateSystem gpsSystem = MapzoneApplication.getInstance().getGeoMap().getCoordinateSystem();
            CoordinateSystem wgs84 = CoordinateSystem.getWgs84();
            // 若当前坐标系不是地理坐标系，则取其对应的地理坐标系
            if (!gpsSystem.isGeographic()) {
                gpsSystem = gpsSystem.getGeographicCrs();
            }
            if (gpsSystem != null) {
                GeoPoint sourPoit = new GeoPoint(wgs84, Double.parseDouble(longitudeTrue1),
                        Double.parseDouble(latitudeTrue1));
                GeoPoint targPoint = new GeoPoint(gpsSystem, 0, 0);

                CoordinateSystem.transform(sourPoit, targPoint);
                longitudeTrue1 = String.valueOf(targPoint.getX());
                latitudeTrue1 = String.valueOf(targPoint.getY());
            }
            if (gpsCoordStyle == 1) {
                if (gpsChanged) {
                    latitudeTrue1 = "000.0000000";
                    longitudeTrue1 = "00.0000000";
                } else {
                    DecimalFormat df1 = new DecimalFormat(".#######");
                    latitudeTrue1 = df1.format(Double.parseDouble(latitudeTrue1));
                    longitudeTrue1 = df1.format(Double.parseDouble(longitudeTrue1));
                }
            } else if (gpsCoordStyle == 2) {
                if (gpsChanged) {
                    latitudeTrue1 = "000°00.00000′";
                    longitudeTrue1 = "00°00.00000′";
                } else {
                    latitudeTrue1 = formatCoordinate(latitudeTrue1, 2);
                    longitudeTrue1 = formatCoordinate(longitudeTrue1, 2);
                }
            } else if (gpsCoordStyle == 3) {
                if (gpsChanged) {
                    latitudeTrue1 = "000°00′00.0000″";
                    longitudeTrue1 = "00°00′00.0000″";
                } else {
                    latitudeTrue1 = formatCoordinate(latitudeTrue1, 3);
                    longitudeTrue1 = formatCoordinate(longitudeTrue1, 3);
                }
            }

            if (showGps) {
                if (null != locationService && null != locationService.getLocator()) {
                    displayText += "" + (shadowStyleMode == 2 ? "" : "\n");
                    if (GpsHelper.isAutoFixed()) {
                        alreadyFixedText.setVisibility(View.VISIBLE);
                        displayText += "GNSS : " + longitudeTrue1 + "," + latitudeTrue1;
                    } else {
                        alreadyFixedText.setVisibility(View.GONE);
                        displayText += "GNSS : " + longitudeTrue1 + "," + latitudeTrue1;
                    }
                }
            }
            if (!showGps) {
                alreadyFixedText.setVisibility(View.INVISIBLE);
            }
            if (showAltitude) //显示海拔
            {
                if (altitudeChanged) {
                    displayText += "\n海  拔 : 00.000";
                } else {
                    displayText += "\n海  拔 : " + altitudeTrue1;
                }
            }
            if (showSpeed) //显示速度
            {
                if (speedChanged) {
                    if (showAltitude) {
                        displayText += "   速  度 : **km/h";
                    } else {
                        displayText += "\n速  度 : **km/h";
                    }

                } else {
                    if (showAltitude) {
                        displayText += "   速  度 : " + location.getSpeed();
                    } else {
                        displayText += "\n速  度 : " + location.getSpeed();
                    }
                }
            }

            if (showLongitude) {
                if (longitudeChanged) {
                    displayText += "\n精  度 : 00.00";
                } else {
                    displayText += "\n精  度 : " + accuracyFormat.format(location.getAccuracy());
                }
            }
            if (showSatellite) {
                if (satelliteChanged) {
                    if (showLongitude) {
                        displayText += "   卫  星 : (00/00)";
                    } else {
                        displayText += "\n卫  星 : (00/00)";
                    }
                } else if (null != satelliteList) {
                    if (showLongitude) {
                        displayText += "   卫  星 : (" + fixedSatelliteCount + "/"
                                + satelliteList.size() + ")";
                    } else {
                        displayText += "\n卫  星 : (" + fixedSatelliteCount + "/"
                                + satelliteList.size() + ")";
                    }
                }
            }
        }

        // Only the final setText is posted to the UI thread. displayText is a field, so the task
        // shows whatever it holds when the task runs.
        activity.runOnUiThread(new ContextTask(activity) {
            @Override
            public void run_try(Context context) throws Exception {
                coordText.setText(displayText);
            }
        });


    }

    private String displayText = "";

    @SuppressWarnings("deprecation")
    private void initMainView() {

        // The layout is inflated with this view as root, so its children are attached here. Both
        // coordinate texts and the GNSS button use the shared style listener.
        View view = View.inflate(getContext(), R.layout.view_maincoordinatetop, this);
        gpsStatusImage = (GpsStatusImageView) view.findViewById(R.id.gpsImage);

        gpsLayout = (RelativeLayout) view.findViewById(R.id.ib_opengps);

        coordText = (TextView) view.findViewById(R.id.coordinatesetting);

        centerText = (TextView) view.findViewById(R.id.screencenter);
        alreadyFixedText = (TextView) view.findViewById(R.id.alreadyautofix);
        statisticsText = (TextView) view.findViewById(R.id.fl_Statistics_main_activity);
        coordText.setOnClickListener(styleClickListener);
        centerText.setOnClickListener(styleClickListener);
        gpsLayout.setOnClickListener(styleClickListener);

        view.findViewById(R.id.fl_menu_main_activity).setOnClickListener(menuClickListener);

        MapzoneApplication.getInstance().getMapControl();
        // The statistics button depends on APPConfiguration. A configured listener is attached
        // only when it is non-null.
        if (APPConfiguration.MainPager.isShowStatisticsButton) {
            //设置是否显示统计按钮：
            statisticsText.setVisibility(View.VISIBLE);
            //设置统计按钮的监听器

            OnClickListener listener = APPConfiguration.MainPager.statisticsButtonListener;
            if (listener != null) {

                statisticsText.setOnClickListener(listener);
            }

        } else {
            statisticsText.setVisibility(View.GONE);

        }
    }

    /**
     * Called to refresh the center line. It recomputes the center in centerSystem and formats it
     * like saveSettings, but it does not reset the -1 marker, so a projected center skips all
     * three style branches.
     */
    public void refreshCenterText() {
        screenCenterCoords = getAndSetScreenCenter();
        if (showCenter && null != screenCenterCoords && screenCenterCoords.length == 2) {
            centerText.setText("中  心 :" + screenCenterCoords[0] + "," + screenCenterCoords[1]);
            if (screenCenterCoords.length == 2) {
                String centerLat = screenCenterCoords[0];
                String centerLng = screenCenterCoords[1];
                if (centerCoordStyle == 1) {
                    // Unlike saveSettings, this path still honours centerChanged, so the center
                    // line keeps its template until the settings are saved.
                    if (centerChanged) {
                        centerLng = "000.0000000";
                        centerLat = "00.0000000";
                    } else {
                        DecimalFormat df1 = new DecimalFormat(".#######");
                        centerLat = df1.format(Double.parseDouble(centerLat));
                        centerLng = df1.format(Double.parseDouble(centerLng));
                    }
                } else if (centerCoordStyle == 2) {
                    if (centerChanged) {
                        centerLat = "00°00.00000′";
                        centerLng = "000°00.00000′";
                    } else {
                        centerLat = formatCoordinate(centerLat, 2);
                        centerLng = formatCoordinate(centerLng, 2);
                    }
                } else if (centerCoordStyle == 3) {
                    if (centerChanged) {
                        centerLat = "00°00′00.0000″";
                        centerLng = "000°00′00.0000″";
                    } else {
                        centerLat = formatCoordinate(centerLat, 3);
                        centerLng = formatCoordinate(centerLng, 3);
                    }
                }
                // For a projected center, any text that cannot be parsed, such as a degree-minute
                // string, becomes an empty field instead of throwing.
                if (!centerSystem.isGeographic()) {
                    DecimalFormat df = new DecimalFormat(".##");
                    try {
                        centerLat = df.format(Double.parseDouble(centerLat));
                    } catch (NumberFormatException e) {
                        centerLat = "";
                    }

                    try {
                        centerLng = df.format(Double.parseDouble(centerLng));
                    } catch (NumberFormatException e) {
                        centerLng = "";
                    }
                }
                centerText.setText("中  心 : " + centerLat + "," + centerLng);
                centerText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取底部虚拟按键的高度
     *
     * @return
     */
    public int getNavigationBarHeight() {
        // The real display height minus the app-visible height. For example, 2340 minus 2214 gives
        // 126 pixels.
        return getHasVirtualKey() - getNoHasVirtualKey();
    }

    private int getHasVirtualKey() {
        int dpi = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            // Display.getRealMetrics is called through reflection. On any failure the error is
            // printed and 0 is returned.
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            dpi = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;
    }

    @SuppressWarnings("deprecation")
    public int getNoHasVirtualKey() {
        // The deprecated Display.getHeight gives the height available to the app, which excludes
        // system decorations such as the navigation bar.
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * 读取系统属性 qemu.hw.mainkeys
     *
     * @return
     */
    private String getNavBarOverride() {
        // Reads the system property through reflection on the hidden SystemProperties class, only
        // on KitKat and later. Every failure is swallowed, leaving null.
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension "status_bar_height". When no such resource exists, the
        // identifier is 0 and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 打开GPS定位服务设置
     *
     * @param context
     */
    public void openLocationSettings(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the screen. If no activity
        // handles the location settings action, the same intent is retried with the general
        // settings action, and a second failure is only printed.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                context.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
